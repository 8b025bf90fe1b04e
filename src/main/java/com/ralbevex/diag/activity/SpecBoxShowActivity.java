/*
 * Shows a table passed in the Intent as a ScanProfile under "SPT_SPEC_BOX": column headers sized
 * as percentages of the screen width, a ListView of rows, action buttons and a print button.
 * loadSpecBoxData must run first in onCreate, because the header, the adapter and the buttons all
 * read the counts and lists it stores in fields. List clicks and action-button clicks are reported
 * by writing a two-byte code into ActivityState.buffer and setting ActivityState.enabled. Later
 * SpecBoxEvent posts replace the row texts and reach the adapter through the Handler it exposes,
 * and the print button sends the current headers and rows to PrinterController. With fewer than
 * seven action buttons they are laid out inline; otherwise a short top bar opens a bottom popup
 * holding them all.
 */
package com.ralbevex.diag.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.DataBlock;
import com.ralbevex.diag.entity.Parameter;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.entity.ScanProfile;
import com.ralbevex.diag.entity.ScanRange;
import com.ralbevex.diag.entity.SpecBoxEvent;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.util.DeviceInfo;
import com.jalbenor.buddy2.R;
import com.prilelor.log.Logger;
import com.torvirel.PrinterController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Values read in loadSpecBoxData stay in fields for the life of the screen and are read again by
 * the print handlers, so a SpecBoxEvent that changes rows and rowCount also changes what gets
 * printed.
 */
public class SpecBoxShowActivity extends BaseDiagActivity {

    // Handler constants
    private static final int WHAT_REFRESH_MAIN = 0;

    /**
     * 成员变量定义
     */
    private ScanProfile specBoxInfo;

    private DawApp app;
    /**
     * Taken from the adapter in onCreate and set only when there is at least one column; while it
     * is null, postSpecBoxTexts still updates rows but sends no refresh message.
     */
    private Handler handler;

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Container under the list that receives either the inline buttons or the short top bar,
     * depending on buttonCount.
     */
    private RelativeLayout buttonLayout;

    /**
     * Counts copied from the ScanProfile: columns come from getTimeout, buttons from getRetryCount
     * and rows from getMaxSize. Each one bounds the index into its matching list, so a count
     * larger than its list makes the loops throw IndexOutOfBoundsException.
     */
    private int columnCount = 0;
    private int rowCount = 0;
    private int buttonCount = 0;

    /**
     * One list of cell strings per table row; postSpecBoxTexts replaces it whole, and both the
     * adapter setup and the print handlers read it.
     */
    private ArrayList<ArrayList<String>> rows;
    private ArrayList<DataBlock> rowList;
    private ArrayList<Parameter> itemList;
    /**
     * Pixel width of each column, shared by the header TextViews and the adapter so that headers
     * and cells line up.
     */
    private ArrayList<Integer> columnWidths;
    private ArrayList<ScanRange> columnList;
    private Bundle extras;
    /**
     * Button labels, indexed by the same number that a button sends as its click code.
     */
    private ArrayList<String> buttonTexts;

    //处理弹出窗口
    private PopupWindow popupWindow;      // Popup window
    private ImageButton upButton;         // 向上箭头按钮
    private ImageButton downButton;       // 向下箭头按钮
    /**
     * Height of each button row, used to stack the rows through topOffset; addSimpleButtons and
     * addUpDownButtons both allocate and fill it.
     */
    private int[] rowHeights;             // 每行按钮的高度
    private RelativeLayout popupLayout;   //Popup内的RelativeLayout

    private final String logTag = "ActiveTestShowActivity";
    /**
     * Read once when the instance is created, so a later change to AppConfig.logTimestamps does
     * not affect this screen.
     */
    private boolean debugEnabled = AppConfig.logTimestamps;

    /**
     * A field reused as the loop counter by onCreate and loadSpecBoxData; neither loop relies on
     * its value afterwards.
     */
    int loopIndex = 0;

    private ReceiverRegistrar lifecycleHelper = new ReceiverRegistrar();

    private int extraCount = 0;
    /**
     * Set from the first top-bar button's measured height and used as the height of the up arrow.
     */
    private int buttonHeight = 0;
    /**
     * Y position of the current button row. It starts at 0 and only addSimpleButtons or
     * addUpDownButtons advances it, and layoutButtons runs just one of those two per onCreate.
     */
    private int topOffset = 0;

    /**
     * 接收规格盒数据更新事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SpecBoxEvent event) {
        // ThreadMode.MAIN delivers the event on the main thread, so the fields and views can be
        // touched directly; events arrive only between the register call at the end of onCreate
        // and the unregister call in onDestroy.
        postSpecBoxTexts(event.getScanProfile());
    }

    /**
     * 将规格盒各行文本通过Handler发送给列表适配器刷新。
     */
    public void postSpecBoxTexts(ScanProfile specBoxInfo) {
        // Rebuilds rows from the event's profile and hands them to the adapter as a Bundle whose
        // keys are Text0, Text1 and so on, in row order; three rows give the keys Text0 to Text2.
        // The parameter hides the field of the same name, so that field keeps the profile from the
        // Intent while rowCount, rowList and rows take the new values.
        ArrayList<ArrayList<String>> specBoxInfoGroups = new ArrayList<ArrayList<String>>();
        String textName;
        // getMaxSize must not exceed the size of getGroups, or the loop below throws.
        rowCount = specBoxInfo.getMaxSize();
        rowList = specBoxInfo.getGroups();
        for (int j = 0; j < rowCount; j++) {
            specBoxInfoGroups.add(rowList.get(j).getNames());
        }
        rows = specBoxInfoGroups;

        Message m = Message.obtain();
        Bundle data = new Bundle();
        int i = 0;
        for (ArrayList<String> item : specBoxInfoGroups) {
            textName = "Text" + Integer.toString(i);
            data.putStringArrayList(textName, item);
            i++;
        }
        m.setData(data);
        m.what = WHAT_REFRESH_MAIN;
        // With no columns there is no handler and no refresh is sent, but rows above has already
        // been replaced, so printing still uses the new data.
        if (handler != null) {
            handler.sendMessage(m);
        }
    }

    /**
     * Order matters here. loadSpecBoxData fills the counts and lists, the header loop and
     * buttonTexts read them, layoutButtons needs buttonTexts, and handler can be taken only after
     * the adapter exists. Registering with EventBus last means no SpecBoxEvent can arrive before
     * handler is assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) {
            Logger.log(logTag, "onCreate");
        }

        app = (DawApp) this.getApplication();

        // Resets the shared status text to this screen's heading and writes it to the log file;
        // the click handlers below append lines to it.
        AppConfig.diagStatusText = "SpecBoxShowActivity:\n";
        FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

        // 从Intent提取数据包给此Activity使用
        loadSpecBoxData();

        setContentView(R.layout.diag_specbox_show);

        LinearLayout layout = (LinearLayout) findViewById(R.id.title_lay);
        // Adds one header TextView per column, each as wide as its columnWidths entry so it lines
        // up with the row cells; setTextSize(20) is in scale-independent pixels.
        for (loopIndex = 0; loopIndex < columnCount; loopIndex++) {
            TextView textView = new TextView(this);
            textView.setText(columnList.get(loopIndex).getName());
            textView.setGravity(Gravity.LEFT);
            textView.setSingleLine(false);
            textView.setTextSize(20);
            textView.setLayoutParams(new ViewGroup.LayoutParams(columnWidths.get(loopIndex), ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(textView);
        }

        listView = (ListView) findViewById(R.id.lv);
        buttonLayout = (RelativeLayout) findViewById(R.id.btn_lay);

        // 收集按钮文本并布局按钮
        buttonTexts = new ArrayList<String>();
        // Labels come from the first buttonCount parameters, so itemList must hold at least that
        // many entries.
        for (loopIndex = 0; loopIndex < buttonCount; loopIndex++) {
            buttonTexts.add(itemList.get(loopIndex).getName());
        }
        layoutButtons();
        // View necessary data adapter
        if (columnCount > 0) {
            // With no columns no adapter is created, so the list stays empty and handler stays
            // null.
            adapter = new SpecBoxAdapter(rows, columnWidths, SpecBoxShowActivity.this);
            listView.setAdapter(adapter);
            handler = ((SpecBoxAdapter) adapter).getHandler();
        }

        // Each list click does two independent things: it queues a two-byte code when none is
        // pending, and it appends a SpecBox<position> line to the status log unless recording is
        // paused. Operator precedence makes the high byte (128 + position) >> 8, so position 3
        // gives 131, bytes 0x00 and 0x83, and position 200 gives 328, bytes 0x01 and 0x48.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code is written only when no earlier one is still pending. A click that
                // arrives while ActivityState.enabled is set is dropped, not queued.
                if (!ActivityState.enabled) {
                    // 发送规格盒项目点击事件,发送 0x80 + position
                    ActivityState.buffer[0] = (byte) ((128 + position >> 8) & 0xFF);
                    ActivityState.buffer[1] = (byte) (128 + position & 0xFF);
                    ActivityState.enabled = true;
                }
                // The log line is appended even when the code above was dropped.
                if (!AppConfig.recordPaused && position >= 0) {
                    AppConfig.diagStatusText = AppConfig.diagStatusText + "SpecBox" + Integer.toString(position) + "\n";
                    FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
                }
            }
        });
        // Both registrations are undone in onDestroy, so each register call must keep its matching
        // unregister call.
        lifecycleHelper.register(this);
        EventBus.getDefault().register(this);
    }

    /**
     * After the EventBus unregister, no further SpecBoxEvent reaches this activity or posts to the
     * adapter's handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugEnabled) {
            Logger.log(logTag, "onDestroy");
        }
        lifecycleHelper.unregister();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back does not finish the activity directly: it opens the result dialog and consumes the key.
     * Menu is consumed with no action, so the base class never sees it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitDialogs.openResultDialog(SpecBoxShowActivity.this, null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks this screen as current each time it starts, including when the user returns to it from
     * another activity, not only after creation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (debugEnabled) {
            Logger.log(logTag, "onStart");
        }
        //注册当前Activity
        ActivityState.setCurrentActivity(ActivityState.ActivityId.SpecBoxShowActivity);
    }

    /**
     * 从Intent中读取规格盒数据，并计算各列宽度和各行内容
     */
    private void loadSpecBoxData() {

        // Requires the Intent extras to hold a ScanProfile under SPT_SPEC_BOX; every count and
        // list below comes from it.
        extras = getIntent().getExtras();
        specBoxInfo =
                (ScanProfile) extras.getSerializable("SPT_SPEC_BOX");
        columnCount = specBoxInfo.getTimeout();
        buttonCount = specBoxInfo.getRetryCount();
        rowCount = specBoxInfo.getMaxSize();
        rowList = specBoxInfo.getGroups();
        itemList = specBoxInfo.getParams();

        columnList = specBoxInfo.getRanges();
        extraCount = specBoxInfo.getChecksum();

        columnWidths = new ArrayList<Integer>();
        for (loopIndex = 0; loopIndex < columnCount; loopIndex++) {
            // getStep gives the column's share of the screen width in percent. Multiplying before
            // dividing keeps integer precision: 1080 * 25 / 100 = 270 pixels, whereas dividing 25
            // by 100 first would give 0.
            int percent = columnList.get(loopIndex).getStep();
            if (debugEnabled) {
                Logger.log(logTag, "percent:" + Integer.toString(percent));
            }
            columnWidths.add(DeviceInfo.getScreenWidth(this) * percent / 100);
        }

        // rows holds the names list of each group, one per row up to rowCount.
        rows = new ArrayList<ArrayList<String>>();
        for (loopIndex = 0; loopIndex < rowCount; loopIndex++) {
            rows.add(rowList.get(loopIndex).getNames());
        }
    }

    /**
     * 在顶部按钮栏中添加按钮，最后一个位置为向上翻页按钮。
     * 每行3个（屏幕宽度小于600）或4个按钮。
     *
     * @param layout 要添加按钮的布局容器。
     */
    private void addTopButtons(RelativeLayout layout) {
        //获取屏幕宽度和高度
        DisplayMetrics dm = new DisplayMetrics();
        // Builds a single-row bar of 4 slots, or 3 when the screen is under 600 pixels wide. Every
        // slot but the last shows buttonTexts in order and the last holds the up arrow, so only
        // the first 3 or 2 labels appear here and the rest are reached through the popup. The
        // local columnCount is this slot count and hides the field of the same name.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // 创建按钮数组
        int columnCount = 4;
        if (screenWidth < 600) {
            columnCount = columnCount - 1;
        }
        Button buttons[] = new Button[columnCount];

        // 布局按钮方式相同，与 addUpDownButtons() 方法类似，只是按钮数量和外观略有不同
        int numRow = -1;   // 当前行号，从0开始
        for (int i = 0; i < buttons.length; i++) {
            RelativeLayout.LayoutParams layoutParams;
            // Each slot gets an equal share of the width after 5-pixel gaps: at 1080 pixels with 4
            // slots that is 1055 / 4 = 263, and slot 2 starts at (263 + 5) * 2 + 5 = 541.
            int offsetWidth = (screenWidth - (columnCount + 1) * 5) / columnCount;
            if (i == buttons.length - 1) {   //在最后一个位置创建向上翻页的按钮
                upButton = new ImageButton(this);
                upButton.setImageResource(R.drawable.myui_bg_btn_up);

                // The arrow takes buttonHeight, which was measured from button 0 when i was 0; the
                // arrow is always the last slot, so the value is set before it is used here.
                layoutParams = new RelativeLayout.LayoutParams(offsetWidth, buttonHeight);

                if (i % columnCount == 0)
                    numRow = numRow + 1;

                // 按钮位置
                layoutParams.leftMargin = (offsetWidth + 5) * (i % columnCount) + 5;
                // The bar never holds more buttons than slots, so numRow only reaches 0 and
                // topMargin is always 10 here.
                layoutParams.topMargin = 10 + numRow * 50 + 5 * numRow;
                // 将按钮添加到 RelativeLayout
                layout.addView(upButton, layoutParams);
            } else {

                buttons[i] = new Button(this);
                buttons[i].setText(buttonTexts.get(i));
                buttons[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape));

                layoutParams = new RelativeLayout.LayoutParams(offsetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                //判定是否换行，因为不同列数的屏幕布局可能会导致按钮换行，因此需要重新设置按钮所在行的 topMargin。
                if (i % columnCount == 0)
                    numRow = numRow + 1;

                // 按钮位置
                layoutParams.leftMargin = (offsetWidth + 5) * (i % columnCount) + 5;
                layoutParams.topMargin = 10 + numRow * 50 + 5 * numRow;
                // 将按钮添加到 RelativeLayout
                layout.addView(buttons[i], layoutParams);

                // Measuring with UNSPECIFIED specs gives the first button's natural height, which
                // the arrow then copies.
                if (i == 0) {
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    buttons[i].measure(w, h);
                    buttonHeight = buttons[i].getMeasuredHeight();
                }
            }
        }

        //设置按钮响应
        for (int i = 0; i < buttons.length - 1; i++) {
            buttons[i].setTag(i);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int btIndex = (int) view.getTag();

                    if (!ActivityState.enabled) {
                        ActivityState.buffer[0] = (byte) ((btIndex >> 8) & 0xFF);
                        ActivityState.buffer[1] = (byte) (btIndex & 0xFF);
                        ActivityState.enabled = true;
                    }
                }
            });
        }

        //设置向上翻页按钮响应
        upButton.setTag(buttons.length - 1);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btIndex = (int) view.getTag();
                showPopupAtBottom();
            }
        });
    }

    /**
     * Fewer than seven buttons are placed inline under the list. Seven or more get the short top
     * bar plus a popup, which is built once here and shown on demand.
     */
    private void layoutButtons(){
        if (buttonCount < 7) {    //按钮较少时直接显示，否则使用弹窗
            addSimpleButtons(buttonLayout);
        } else {
            addTopButtons(buttonLayout);
            showPopupWindow();   //创建弹窗
        }
    }

    /**
     * Lays out every action button, then the print button at index buttonCount and the down arrow
     * at buttonCount + 1, in rows of 4 (or 3 under 600 pixels) inside the popup. A new row starts
     * when the index is a multiple of the column count, and topOffset then moves down by the
     * finished row's height plus 5.
     */
    private void addUpDownButtons(RelativeLayout layout) {

        //获取屏幕宽度和高度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // 创建按钮数组
        Button buttons[] = new Button[buttonCount + 2];

        int maxColumnCount = 4; // 每行的按钮数量
        if (screenWidth < 600) {
            maxColumnCount = maxColumnCount - 1;
        }

        // Allocates one height per row, (buttonCount + 2) / columns + 1 entries: 9 buttons in 4
        // columns give 11 / 4 + 1 = 3 rows for indices 0 to 10.
        rowHeights = new int[(buttonCount + 2) / maxColumnCount + 1];

        // 添加按钮到 RelativeLayout
        int lastTextLength = 0;   // 本行最长字符串长度
        int numRow = -1;   // 当前行号，从0开始

        for (int i = 0; i < buttonCount + 2; i++) {

            RelativeLayout.LayoutParams layoutParams;
            int offsetWidth = (screenWidth - (maxColumnCount + 1) * 5) / maxColumnCount;
            if (i == buttonCount + 1) {   //在最后一个位置创建向下翻页的按钮
                downButton = new ImageButton(this);
                downButton.setImageResource(R.drawable.myui_bg_btn_down);

                layoutParams = new RelativeLayout.LayoutParams(offsetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The arrow can open a new row of its own, and then it advances topOffset the same
                // way a text button does.
                if (i % maxColumnCount == 0) {

                    if(numRow >= 0 )
                        topOffset = topOffset + rowHeights[numRow] + 5;
                    numRow = numRow + 1;
                    rowHeights[numRow]=0;
                }

                // 按钮位置
                layoutParams.leftMargin = (offsetWidth + 5) * (i % maxColumnCount) + 5;
                layoutParams.topMargin = topOffset;
                // 将按钮添加到 RelativeLayout
                layout.addView(downButton, layoutParams);
            } else {

                buttons[i] = new Button(this);
                if (i < buttonCount) {
                    buttons[i].setText(buttonTexts.get(i));
                }else {
                    buttons[i].setText(R.string.bt_print_Text);
                }
                //调整按钮宽度，使按钮高度自适应
                buttons[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape));
                layoutParams = new RelativeLayout.LayoutParams(offsetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                // At each row start, topOffset grows by the finished row's height plus a 5-pixel
                // gap, and the longest-label tracker resets.
                if (i % maxColumnCount == 0) {   //新的一行：累加上一行的高度

                    if(numRow >= 0 )
                        topOffset = topOffset + rowHeights[numRow] + 5;
                    numRow = numRow + 1;
                    rowHeights[numRow] = 0;
                    lastTextLength = 0;
                }

                // 按钮位置
                layoutParams.leftMargin = (offsetWidth + 5) * (i % maxColumnCount) + 5;
                layoutParams.topMargin = topOffset;
                // 将按钮添加到 RelativeLayout
                layout.addView(buttons[i], layoutParams);

                if(i < buttonCount) {
                    // Row height follows the button whose label is longest so far in the row; only
                    // action buttons are measured, so the print button and the arrow add no
                    // height. When the natural width exceeds the slot width, one extra line is
                    // assumed per whole multiple: a slot of 263 and a measured width of 600 give
                    // 600 / 263 = 2 extra lines of lineHeight.
                    if(buttonTexts.get(i).length() > lastTextLength ){    //  当前字符串长度大于本行之前的最长字符串长度
                        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        buttons[i].measure(w, h);
                        int   height = buttons[i].getMeasuredHeight();      // 显示行的高度
                        int   width = buttons[i].getMeasuredWidth();    //需要显示的全部内容的宽度
                        if(width > offsetWidth){
                            Paint mCurPaint = buttons[i].getPaint();
                            mCurPaint.setTypeface(buttons[i].getTypeface());
                            mCurPaint.setTextSize(buttons[i].getTextSize());
                            // lineHeight is descent minus ascent of the button's own typeface and
                            // size, rounded up; ascent is negative, so this is the full glyph
                            // height.
                            Paint.FontMetrics fontMetrics = mCurPaint.getFontMetrics();
                            // 显示行的高度
                            int lineHeight =(int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
                            //Button总高度
                            rowHeights[numRow] = buttons[i].getMeasuredHeight() + width/offsetWidth * lineHeight;
                        }else{
                            rowHeights[numRow] = buttons[i].getMeasuredHeight();
                        }
                        lastTextLength = buttonTexts.get(i).length();
                    }
                }
            }
        }

        //设置按钮响应
        for (int i = 0; i < buttons.length - 2; i++) {
            buttons[i].setTag(i);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int btIndex = (int) view.getTag();

                    if (!ActivityState.enabled) {
                        ActivityState.buffer[0] = (byte) ((btIndex >> 8) & 0xFF);
                        ActivityState.buffer[1] = (byte) (btIndex & 0xFF);
                        ActivityState.enabled = true;
                    }
                }
            });
        }

        // 设置打印按钮按钮响应
        buttons[buttons.length -2].setTag(buttons.length -2);
        buttons[buttons.length -2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btIndex = (int) view.getTag();

                if (PrinterController.queryConnectionState() == 3){   // 3：打印机已连接
                    //开始打印
                    if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty()) {
                        PrinterController.printTextLine(AppConfig.wo100StatusText);
                        PrinterController.printLineBreak();
                    }

                    String time = DateUtil.currentDateTime() + "\r\n";  //首行显示日期、时间
                    if (PrinterController.printText(time)) {
                        String data = "";
                        //打印标题
                        for (int i = 0; i < columnCount; i++) {
                            // Columns named A and B give the header line "A  B  " followed by CR
                            // LF, trailing separator included.
                            data += columnList.get(i).getName() + "  ";
                        }
                        data += "\r\n";
                        if (PrinterController.printText(data)) {
                            //打印每行内容
                            for (int i = 0; i < rowCount; i++) {
                                data = "";
                                for (int j = 0; j < rows.get(i).size(); j++)
                                    data += rows.get(i).get(j) + "  ";
                                data += "\r\n";
                                PrinterController.printText(data);
                            }
                            PrinterController.printLineBreak();
                        } else {
                            String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                            Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                        Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                    Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //设置向下翻页按钮响应
        downButton.setTag(buttons.length - 1);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btIndex = (int) view.getTag();

                //关闭弹窗
                if (popupWindow != null && popupWindow.isShowing()) {

                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Inflates the popup content, sizes the window to full width and content height, and fills it
     * through addUpDownButtons. The window is built once and then reused by showPopupAtBottom.
     */
    private void showPopupWindow() {


        // 创建 PopupWindow 对象
        View popupLYT = getLayoutInflater().inflate(R.layout.ui_popupwindow, null);
        popupLayout = (RelativeLayout) popupLYT.findViewById(R.id.my_popupwindow);
        // The last argument makes the window focusable, so key and touch input go to the popup
        // while it shows.
        popupWindow = new PopupWindow(popupLYT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true); //定义为取得焦点的弹窗
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);

        //在popupLayout（RelativeLayout）类型的layout内添加按钮布局
        addUpDownButtons(popupLayout);
    }

    /**
     * 在提供的 RelativeLayout 中添加功能按钮和打印按钮，并进行布局。
     * 每行按钮数最大4，最小3。
     *
     * @param layout 要添加按钮的 RelativeLayout。
     */
    private void addSimpleButtons(RelativeLayout layout) {
        //获取屏幕宽度和高度
        DisplayMetrics dm = new DisplayMetrics();
        // Uses the same row layout as addUpDownButtons, but the action buttons are followed only
        // by the print button and are placed directly in the bottom layout. rowHeights gets
        // (buttonCount + 1) / columns + 1 entries: 5 buttons in 4 columns give 6 / 4 + 1 = 2 rows.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // 创建按钮数组
        Button buttons[] = new Button[buttonCount + 1];

        int maxColumnCount = 4; // 每行的按钮数量
        if (screenWidth < 600) {
            maxColumnCount = maxColumnCount - 1;
        }

        rowHeights = new int[(buttonCount + 1) / maxColumnCount + 1];

        // 添加按钮到 RelativeLayout
        int lastTextLength = 0;   // 本行最长字符串长度
        int numRow = -1;   // 当前行号，从0开始
        for (int i = 0; i < buttonCount + 1; i++) {
            RelativeLayout.LayoutParams layoutParams;
            // Under 600 pixels there are three columns, so a 480-pixel screen gives slots of (480
            // - 20) / 3 = 153.
            int offsetWidth = (screenWidth - (maxColumnCount + 1) * 5) / maxColumnCount;

            buttons[i] = new Button(this);
            if (i < buttonCount) {
                buttons[i].setText(buttonTexts.get(i));
            }else {
                buttons[i].setText(R.string.bt_print_Text);
            }
            //调整按钮宽度，使按钮高度自适应
            buttons[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape));

            layoutParams = new RelativeLayout.LayoutParams(offsetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Starting a row adds the previous row's measured height and a 5-pixel gap to
            // topOffset, so a row of wrapped labels pushes the next row lower.
            if (i % maxColumnCount == 0) {   //新的一行：累加上一行的高度

                if(numRow >= 0 )
                    topOffset = topOffset + rowHeights[numRow] + 5;
                numRow = numRow + 1;
                rowHeights[numRow] = 0;
                lastTextLength = 0;
            }

            // 按钮位置
            layoutParams.leftMargin = (offsetWidth + 5) * (i % maxColumnCount) + 5;
            layoutParams.topMargin = topOffset;
            // 将按钮添加到 RelativeLayout
            layout.addView(buttons[i], layoutParams);

            if(i < buttonCount) {
                // Measures only when this label is longer than the longest one seen so far in its
                // row, and overwrites the row height with the result.
                if(buttonTexts.get(i).length() > lastTextLength ){    //  当前字符串长度大于本行之前的最长字符串长度
                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    buttons[i].measure(w, h);
                    int   height = buttons[i].getMeasuredHeight();      // 显示行的高度
                    int   width = buttons[i].getMeasuredWidth();    //需要显示的全部内容的宽度
                    if(width > offsetWidth){
                        Paint mCurPaint = buttons[i].getPaint();
                        mCurPaint.setTypeface(buttons[i].getTypeface());
                        mCurPaint.setTextSize(buttons[i].getTextSize());
                        Paint.FontMetrics fontMetrics = mCurPaint.getFontMetrics();
                        // 显示行的高度
                        int lineHeight =(int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
                        //Button总高度
                        rowHeights[numRow] = buttons[i].getMeasuredHeight() + width/offsetWidth * lineHeight;
                    }else{
                        rowHeights[numRow] = buttons[i].getMeasuredHeight();
                    }
                    lastTextLength = buttonTexts.get(i).length();
                }
            }
        }

        //设置按钮响应
        for (int i = 0; i < buttons.length - 1; i++) {
            buttons[i].setTag(i);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int btIndex = (int) view.getTag();

                    if (!ActivityState.enabled) {
                        ActivityState.buffer[0] = (byte) ((btIndex >> 8) & 0xFF);
                        ActivityState.buffer[1] = (byte) (btIndex & 0xFF);
                        ActivityState.enabled = true;
                    }

                    if (!AppConfig.recordPaused && btIndex >= 0) {  // 暂停记录不计入
                        AppConfig.diagStatusText  = AppConfig.diagStatusText + "SpecBoxBtn" + Integer.toString(btIndex) + "\n";
                        FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
                    }
                }
            });
        }

        // 设置打印按钮按钮响应
        buttons[buttons.length -1].setTag(buttons.length -1);
        // Prints in the same sequence as the popup's print button, reading the field columnCount
        // for the header.
        buttons[buttons.length -1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btIndex = (int) view.getTag();

                if (PrinterController.queryConnectionState() == 3){   // 3：打印机已连接
                    //开始打印
                    if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty()) {
                        PrinterController.printTextLine(AppConfig.wo100StatusText);
                        PrinterController.printLineBreak();
                    }

                    String time = DateUtil.currentDateTime() + "\r\n";  //首行显示日期、时间
                    if (PrinterController.printText(time)) {
                        String data = "";
                        //打印标题
                        for (int i = 0; i < columnCount; i++) {
                            data += columnList.get(i).getName() + "  ";
                        }
                        data += "\r\n";
                        if (PrinterController.printText(data)) {
                            //打印每行内容
                            for (int i = 0; i < rowCount; i++) {
                                data = "";
                                for (int j = 0; j < rows.get(i).size(); j++)
                                    data += rows.get(i).get(j) + "  ";
                                data += "\r\n";
                                PrinterController.printText(data);
                            }
                            PrinterController.printLineBreak();
                        } else {
                            String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                            Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                        Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    String printer_status_notConnected = getString(R.string.str_printer_notconnected);
                    Toast.makeText(SpecBoxShowActivity.this, printer_status_notConnected, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Anchors the prebuilt popup to the bottom of the window. Only the up arrow calls this, and
     * the up arrow and popupWindow are both created on the seven-or-more branch.
     */
    private void showPopupAtBottom() {
        View view = getWindow().getDecorView();
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0); // 在底部显示弹窗
    }
}
