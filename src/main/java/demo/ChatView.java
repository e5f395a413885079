/*
 * Builds the chat panel as an AbsoluteLayout that holds one inflated layout at a given position
 * and size, with a message list, an input row and a horizontal emoji picker. initView wires the
 * widgets, registerViewEvent attaches listeners, and relayoutView scales the list's top margin and
 * the input row's height against gameHeight. addMessage turns each incoming message into list
 * entries and adds a time label when enough time has passed. Typed text is tracked in content and
 * handed out by getContent, while send and emoji taps go out through ChatBridge and ConchJNI.
 */
package demo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevel.game.R;

import java.util.ArrayList;

import eldetia.game.browser.ConchJNI;

public class ChatView extends AbsoluteLayout {
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Reference height that viewHeight is scaled against in relayoutView; the attribute-set
     * constructors leave it and the other geometry fields at zero.
     */
    private int gameHeight;

    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private RecyclerView emotion;
    private EditText editText;
    private TextView wordCount;
    private ImageButton emotionButton;
    private ImageButton sendButton;
    private ConstraintLayout inputBox;

    /**
     * Send time of the last inserted time label, in addMessage's sendTime units; it starts at 0,
     * so the first message normally gets a label.
     */
    private int lastTime;
    /**
     * Latest trimmed input text, kept in step by the TextWatcher.
     */
    private String content;

    public ChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChatView(Context context, int x, int y, int width, int height, int gameHeight) {
        super(context);
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        this.gameHeight = gameHeight;
        this.lastTime = 0;

        initView();
    }

    /**
     * Sizes scale with viewHeight / gameHeight. With viewHeight 1080 and gameHeight 720, the list
     * starts viewY + 114 pixels down and the input row is 150 pixels tall.
     */
    private void relayoutView() {
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
        float topMargin = viewY + viewHeight * 76f / gameHeight;
        p.topMargin = Math.round(topMargin);
        recyclerView.setLayoutParams(p);

        p = (ConstraintLayout.LayoutParams) inputBox.getLayoutParams();
        float inputHeight = viewHeight * 100f / gameHeight;
        p.height = Math.round(inputHeight);
        inputBox.setLayoutParams(p);
    }

    private void initView() {
        View v = inflate(this.getContext(), R.layout.chat_main, null);
        // The inflated view sits at (viewX, viewY) and is viewY taller than viewHeight;
        // relayoutView then pushes the list down by viewY plus the scaled offset.
        LayoutParams lp = new LayoutParams(viewWidth, viewHeight + viewY, viewX, viewY);
        v.setLayoutParams(lp);
        addView(v);

        recyclerView = v.findViewById(R.id.recylerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ChatAdapter();
        recyclerView.setAdapter(adapter);

        editText = v.findViewById(R.id.editText);
        inputBox = v.findViewById(R.id.inputBox);
        wordCount = v.findViewById(R.id.wordCount);

        emotion = v.findViewById(R.id.emotion);
        // The emoji picker starts hidden and is toggled by emotionButton.
        emotion.setVisibility(View.INVISIBLE);
        emotionButton = v.findViewById(R.id.emotionButton);
        sendButton = v.findViewById(R.id.sendButton);

        emotion.setHasFixedSize(true);
        LinearLayoutManager emoLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);
        emotion.setLayoutManager(emoLayoutManager);
        EmotionAdapter emoAdapt = new EmotionAdapter();
        emotion.setAdapter(emoAdapt);
        emotion.invalidateItemDecorations();

        // Seven emoji ids, matching the 1 to 7 range that ChatAdapter renders as images.
        Integer emojiIdList[] = {1, 2, 3, 4, 5, 6, 7};
        emoAdapt.setEmotions(emojiIdList);

        registerViewEvent();

        content = "";

        // Must run after the lookups above, since it reads the layout params of recyclerView and
        // inputBox.
        relayoutView();
    }

    private void registerViewEvent() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the untrimmed length against a 100-character label, e.g. 42/100; the count
                // is only displayed here.
                wordCount.setText(editText.getText().length() + "/100");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the trimmed text, so input made only of spaces yields an empty content.
                content = s.toString().trim();
            }
        });

        editText.setHint(Html.fromHtml("<small><small>Tap here to start typing</small></small>"));
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is cleared while the field has focus, and the small-text hint comes
                    // back when focus is lost.
                    editText.setHint("");
                } else {
                    editText.setHint(Html.fromHtml("<small><small>Tap here to start typing</small></small>"));
                }
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets Enter and Back keep their default handling after the system
                // bars are hidden again.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
                    MainActivity.getActivity().hideBottomUIMenu();
                }
                return false;
            }
        });
        wordCount.setText("0/100");

        emotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int visibility = emotion.getVisibility();
                emotion.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is routed through ChatBridge to the activity rather than handled here.
                ChatBridge.doSendMessage();
            }
        });
    }

    /**
     * Builds one or two entries and appends them in a single addAll, so the adapter sees one range
     * insert; it then scrolls to the newest row.
     */
    public void addMessage(String content, boolean isMine, String senderName, String senderIcon, int sendTime, String frame) {
        ArrayList<ItemModel> list = new ArrayList<>();
        ChatModel model = new ChatModel();

        model.setIcon(senderIcon);
        model.setContent(content);
        model.setFrame(frame);
        model.setName(senderName);
        model.setTime(sendTime);

        // insert a time label when more than five minutes passed since the last one
        if (sendTime - lastTime > 5 * 60) {
            // The gap is measured from the last label, not the last message. With the last label
            // at 1000, a message at 1250 gets no label, and one at 1301 gets a label first and
            // moves lastTime to 1301.
            ChatModel model1 = new ChatModel();
            model1.setTime(sendTime);
            ItemModel itemModel = new ItemModel(1003, model1);
            list.add(itemModel);
            lastTime = sendTime;
        }

        // 1002 and 1001 select ChatAdapter's own-message and other-message layouts.
        int viewType = isMine ? 1002 : 1001;
        ItemModel itemModel = new ItemModel(viewType, model);
        list.add(itemModel);

        adapter.addAll(list);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    public void sendEmotion(String code) {
        emotion.setVisibility(View.INVISIBLE);

        // The emoji code, e.g. /03, is placed inside quotes in a JavaScript call expression that
        // ConchJNI.RunJS executes.
        String message = "PlatformNative.prototype.CallBackFuncXXX('" + code + "')";
        ConchJNI.RunJS(message);
    }

    public String getContent() {
        String str = content;

        // Clearing the field fires the TextWatcher, which resets content to empty and the counter
        // to 0/100, so the value is copied into str first.
        editText.setText("");
        return str;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    private class EmotionAdapter extends RecyclerView.Adapter {
        /**
         * Null until setEmotions runs; getItemCount reads its length, so it must be set before the
         * list lays out.
         */
        private Integer emotionIds[];

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a bare ImageView created in code, with no layout file.
            ImageView image = new ImageView(ChatView.this.getContext());
            return new EmotionHolder(image);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EmotionHolder eh = (EmotionHolder) holder;
            eh.setData(emotionIds[position]);
        }

        @Override
        public int getItemCount() {
            return emotionIds.length;
        }

        public void setEmotions(Integer list[]) {
            emotionIds = list;
            notifyDataSetChanged();
        }
    }

    private class EmotionHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public EmotionHolder(ImageView v) {
            super(v);
            image = v;
        }

        public void setData(final Integer id) {
            // Builds the same emoji_icon_0N name that ChatAdapter derives from /0N, e.g. id 4
            // gives emoji_icon_04, and a tap sends /04.
            String code= "emoji_icon_0" +  id.toString();
            Context context = ChatView.this.getContext();
            ApplicationInfo ainfo = context.getApplicationInfo();
            final int ecode = context.getResources().getIdentifier(code, "mipmap", ainfo.packageName);

            image.setImageResource(ecode);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmotion("/0" + String.valueOf(id));
                }
            });
        }
    }
}
