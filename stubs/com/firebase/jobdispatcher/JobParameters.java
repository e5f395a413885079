// Stand-in for Firebase JobDispatcher's JobParameters (the library is not served here).
package com.firebase.jobdispatcher;

/**
 * Empty here; the library's interface declares getTag, getService and more.
 */
public interface JobParameters {
}
