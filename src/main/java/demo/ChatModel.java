/*
 * Plain mutable holder for one chat message: avatar icon, frame and content strings, the sender's
 * name and an int time. Each field starts as null or zero and changes only through its setter,
 * with no checks on the values.
 */
package demo;

public class ChatModel {
    private String icon;
    private String frame;
    private String content;
    private String name;
    private int time;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
