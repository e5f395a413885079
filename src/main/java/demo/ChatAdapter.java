/*
 * Backs a RecyclerView chat list with a list of ItemModel entries, each pairing a view type with a
 * ChatModel payload. getItemViewType reports the entry's type, onCreateViewHolder inflates one of
 * three layouts for it, and onBindViewHolder passes the payload to the holder's setData.
 * ChatViewHolder draws the sender's icon, an optional frame, and either text or a single emoji
 * image, while TimeViewHolder draws a timestamp label. replaceAll swaps the whole list, and addAll
 * appends and notifies only the new range.
 */
package demo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevel.game.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.BaseViewHolder> {
    /**
     * Backing store read by every adapter callback; positions index straight into it, so it should
     * change only through replaceAll or addAll, which send the matching change notices.
     */
    private ArrayList<ItemModel> list = new ArrayList<>();

    /**
     * A null or empty argument just clears the list; a full refresh notice follows in every case.
     */
    public void replaceAll(ArrayList<ItemModel> list) {
        this.list.clear();
        if (list != null && list.size() > 0) {
            this.list.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current end and announces only that range, e.g. 10 existing items plus 3
     * new ones notifies positions 10 to 12. A null argument is ignored and sends no notice.
     */
    public void addAll(ArrayList<ItemModel> list) {
        if (this.list != null && list != null) {
            int start = this.list.size();
            this.list.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the three below leaves this null.
        BaseViewHolder baseViewHolder = null;

        // 1001: message from others, 1002: own message, 1003: time label
        switch (viewType) {
            case 1001: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_other, parent, false);
                baseViewHolder = new ChatViewHolder(view);
                break;
            }
            case 1002: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_mine, parent, false);
                baseViewHolder = new ChatViewHolder(view);
                break;
            }
            case 1003: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_time, parent, false);
                baseViewHolder = new TimeViewHolder(view);
                break;
            }
        }
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Binding relies on the holder class matching the entry type that getItemViewType reported
        // for the same position.
        holder.setData(list.get(position).object);
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).type;
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Common holder type so the adapter can bind every row through setData; the base version does
     * nothing.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        void setData(Object object) {

        }
    }

    private class ChatViewHolder extends BaseViewHolder {
        private ChatViewHolder(View view) {
            super(view);
        }

        /**
         * Field initialisers run after the super constructor, so itemView is already set when
         * these lookups happen.
         */
        private ImageView ic_user = itemView.findViewById(R.id.ic_user);
        private ImageView frame = itemView.findViewById(R.id.frame);
        private TextView tv = itemView.findViewById(R.id.tv);

        @Override
        void setData(Object object) {
            super.setData(object);
            ChatModel model = (ChatModel) object;

            String icon = model.getIcon();

            int id;
            // Resource lookups go through the activity's resources and package name.
            Activity act = MainActivity.getActivity();
            ApplicationInfo appInfo = act.getApplicationInfo();

            // Values starting with the icon/ prefix name a bundled mipmap: the prefix and
            // extension are cut off, e.g. icon/a1.png becomes a1. Anything else is loaded by
            // Picasso as a remote image, with a placeholder shown until it arrives. An empty value
            // leaves ic_user as it was.
            if (icon.length() > 0) {
                if (icon.startsWith("icon/")) {
                    icon = icon.substring("icon/".length(), icon.lastIndexOf('.'));
                    id = act.getResources().getIdentifier(icon, "mipmap", appInfo.packageName);
                    ic_user.setImageResource(id);
                } else {
                    Picasso.with(itemView.getContext())
                            .load(icon)
                            .placeholder(R.mipmap.touxiang_0)
                            .into(ic_user);
                }
            }


            String frame = model.getFrame();
            // A non-empty frame is cut the same way, dropping its first five characters and
            // everything from the last dot. An empty one hides the frame but keeps its space,
            // since INVISIBLE still takes part in layout.
            if (frame.length() > 0) {
                this.frame.setVisibility(View.VISIBLE);
                frame = frame.substring("icon/".length(), frame.lastIndexOf('.'));
                id = act.getResources().getIdentifier(frame, "mipmap", appInfo.packageName);
                this.frame.setImageResource(id);
            } else {
                this.frame.setVisibility(View.INVISIBLE);
            }

            String content = model.getContent();
            // Only a message that is exactly a slash, a zero and a digit from 1 to 7, e.g. /03, is
            // drawn as an emoji. Characters 1 and 2 give emoji_icon_03, and an ImageSpan over all
            // three characters replaces the text.
            if (content.matches("/0[1-7]")) {
                String emojiName = "emoji_icon_" + content.substring(1, 3);
                id = act.getResources().getIdentifier(emojiName, "mipmap", appInfo.packageName);
                Drawable img = act.getResources().getDrawable(id);
                // The emoji is drawn twice the text height, with its width taken from the
                // drawable's intrinsic width-to-height ratio times that height.
                float size = tv.getTextSize() * 2;
                float s = img.getIntrinsicWidth() / img.getIntrinsicHeight() * size;
                img.setBounds(0, 0, (int) s, (int) size);
                ImageSpan imageSpan = new ImageSpan(img, ImageSpan.ALIGN_BOTTOM);
                SpannableString spannableString = new SpannableString(content);
                spannableString.setSpan(imageSpan, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString);
            } else {
                tv.setText(content);
            }
        }
    }

    private class TimeViewHolder extends BaseViewHolder {
        private TimeViewHolder(View view) {
            super(view);
        }

        private TextView timeLabel = itemView.findViewById(R.id.timeLabel);

        @Override
        void setData(Object object) {
            super.setData(object);
            ChatModel model = (ChatModel) object;
            // The model holds seconds; multiplying by 1000L turns them into milliseconds in long
            // arithmetic.
            long time = model.getTime() * 1000L;
            Date timeDate = new Date(time);
            Date nowDate = new Date();
            long inter = nowDate.getTime() - time;

            DateFormat dateFormat;
            // A message at least a day old (86,400,000 ms), e.g. 25 hours, gets MM-dd HH:mm. Newer
            // ones, and times ahead of the clock (negative difference), show only HH:mm.
            if (inter >= DateUtils.DAY_IN_MILLIS) {
                dateFormat = new SimpleDateFormat("MM-dd HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("HH:mm");
            }
            String timeStr = dateFormat.format(timeDate);
            timeLabel.setText(timeStr);
        }
    }
}
