/*
 * Displays a scan profile passed in the launching intent as a table: a title row of column names
 * sized by each column's percent of screen width, a list of value rows filled by an adapter, and a
 * bank of buttons labelled with the profile's parameter names. onCreate runs loadData first, then
 * builds the title row, the button labels and the buttons, and finally attaches the adapter. That
 * adapter's handler later receives refreshed rows, which refreshData packs from SpecBoxEvent2
 * events. With fewer than seven parameters every button plus a print button sits in the page;
 * otherwise a short top row ends in an image button that opens a bottom popup holding the full
 * set. Presses and row taps write a two-byte code into the shared ActivityState buffer, and the
 * print button sends the table to the printer controller as text lines.
 */
package com.ralbevex.diag.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ralbevex.diag.entity.SpecBoxEvent2;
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
 * Shows one ScanProfile as a table with a column title row, a list of value rows and a bank of
 * buttons. Button presses and row taps are handed on through ActivityState as a two-byte code.
 */
public class SpecBoxShowActivityT1 extends BaseDiagActivity
{
  private DawApp app;
  /**
   * Profile read from the intent extras; loadData fills all the counts and lists below from it.
   */
  private ScanProfile specBoxData;
  private ArrayList<Parameter> headers;
  private ArrayList<DataBlock> rows;
  private ArrayList<ScanRange> columns;
  /**
   * Number of title columns, taken from the profile's getTimeout value; it bounds every loop over
   * columns and columnWidths.
   */
  private int columnCount = 0;
  /**
   * Number of value rows, taken from getMaxSize; refreshData overwrites it with the count from
   * each new profile.
   */
  private int rowCount = 0;
  /**
   * Number of parameter buttons, taken from getRetryCount; layoutButtons compares it with 7 to
   * pick the layout.
   */
  private int itemCount = 0;
  /**
   * One list of cell strings per row, handed to the adapter and joined line by line by the print
   * handlers.
   */
  private ArrayList<ArrayList<String>> rowValues;
  private ArrayList<Integer> columnWidths;
  private ListView listView;
  private BaseAdapter adapter;
  /**
   * Handler taken from the adapter; it stays null when there are no columns, and refreshData then
   * sends nothing.
   */
  private Handler handler;
  private ArrayList<String> headerTexts;
  private RelativeLayout buttonLayout;
  final private String logTag = "ActiveTestShowActivity";
  private Bundle extras;
  private PopupWindow popupWindow;
  private RelativeLayout popupLayout;
  private ImageButton upButton;
  /**
   * Loop counter shared by loadData and onCreate, left at the bound of whichever loop ran last.
   */
  int index = 0;
  private ImageButton downButton;
  private boolean debug = com.ralbevex.config.AppConfig.logTimestamps;
  private ReceiverRegistrar lifecycleHelper = new ReceiverRegistrar();
  private int type = 0;
  /**
   * Measured height of the first text button in the top row; addTopButtons sets it before its last
   * slot reads it for the image button.
   */
  private int buttonHeight = 0;
  /**
   * Running top offset in pixels for the next button row; addButtons and addBottomButtons grow it
   * by each finished row's height plus margin, and only one of them runs per layoutButtons call.
   */
  private int totalHeight = 0;
  
  /**
   * Must run before any view is built, since the title row, buttons and adapter all read the
   * counts and lists filled here.
   */
  private void loadData()
  {
    this.extras = getIntent().getExtras();
    this.specBoxData = ((ScanProfile)this.extras.getSerializable("SPT_SPEC_BOX_T1"));
    this.columnCount = this.specBoxData.getTimeout();
    this.itemCount = this.specBoxData.getRetryCount();
    this.rowCount = this.specBoxData.getMaxSize();
    this.rows = this.specBoxData.getGroups();
    this.headers = this.specBoxData.getParams();
    this.columns = this.specBoxData.getRanges();
    this.type = this.specBoxData.getChecksum();
    this.columnWidths = new ArrayList();
    this.index = 0;
    for (this.index = 0; this.index < this.columnCount; this.index += 1)
    {
      // The column width is a percent of screen width, multiplied before dividing so integer
      // division loses less: step 25 on a 720 px screen gives 25 * 720 / 100 = 180 px.
      int percent = ((ScanRange)this.columns.get(this.index)).getStep();
      if (debug) {
    	  Logger.log(this.logTag, "percent:" + Integer.toString(percent));
      }
      this.columnWidths.add(Integer.valueOf(percent * DeviceInfo.getScreenWidth(this) / 100));
    }
    this.rowValues = new ArrayList();
    this.index = 0;
    for (this.index = 0; this.index < this.rowCount; this.index += 1) {
      // Each row keeps the list returned by getNames; these are the cell texts the adapter shows
      // and the print handlers join.
      this.rowValues.add(((DataBlock)this.rows.get(this.index)).getNames());
    }
  }
  /**
   * Height per button row, sized as slot count divided by slots per row, plus one, so a partial
   * last row still has an entry.
   */
  private int[] rowHeights;
  /**
   * Builds a single row with as many slots as fit across the screen: text buttons for the first
   * parameters, then the image button that opens the popup. Because numOfButtons equals
   * numOfBtnPerRow, rowIndex only reaches 0 and every topMargin is 10.
   */
  private void addTopButtons(RelativeLayout buttonLayoutParent)
  {
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenWidth = dm.widthPixels;
	    int screenHeight = dm.heightPixels;
	    
	    int numOfButtons;
	    int numOfBtnPerRow;
	    // Screens narrower than 600 px get three slots per row, wider ones four.
	    if (screenWidth < 600) 
	    {
	      numOfBtnPerRow = 3;
	      numOfButtons = numOfBtnPerRow;
	    }
	    else
	    {
	      numOfBtnPerRow = 4;
	      numOfButtons = numOfBtnPerRow;
	    }
	    Button[] btns = new Button[numOfButtons];
	    
	    int margin = 5;
	    // The slots share the screen width minus one margin per gap: at 480 px with three per row,
	    // (480 - 5 * 4) / 3 = 153 px each.
	    int btnWidth = (screenWidth - margin * (numOfBtnPerRow + 1)) / numOfBtnPerRow;
	    int rowIndex = -1;
	    
	    for (int i = 0; i < btns.length; i++) 
	    {
	    	// the last slot holds the button that opens the popup with the remaining buttons
	    	if (i == btns.length-1)
	    	{
	 	       int width = btnWidth;
		       // Uses the height measured from button 0, which the loop has already handled
		       // because this slot comes last.
		       int height = this.buttonHeight;
	 	       ImageButton btn = new ImageButton(this);
	           btn.setImageResource(R.drawable.myui_bg_btn_up);	
	 	    	     
		       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		       int pos = i % numOfBtnPerRow;
		       if (pos == 0) 
		       {
		         rowIndex++;
		       }
		       // A slot starts at margin + pos * (width + margin); with 153 px buttons, pos 2
		       // lands at 321 px.
		       params.leftMargin = (margin + width) * pos + margin;
		       params.topMargin = (55 * rowIndex + 5 + 5);
		       
		       buttonLayoutParent.addView(btn, params);
		       upButton = btn;    
	    	}
	    	else
	    	{
	 	       int width = btnWidth;
		       
		       Button btn = new Button(this);
		       btns[i] = btn;
		       // Labels come from headerTexts, so only the first numOfButtons - 1 parameters are
		       // reachable from this row; the popup holds the full set.
		       btn.setText(headerTexts.get(i));      
		       btn.setBackground(this.getResources().getDrawable(R.drawable.myui_bg_btn_shape));	
		       
		       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		       if (i % numOfBtnPerRow == 0) {
		         rowIndex++;
		       }
		       params.leftMargin = (margin + btnWidth) * (i % numOfBtnPerRow) + margin;
		       params.topMargin = (55 * rowIndex + 5 + 5);
		       
		       buttonLayoutParent.addView(btn, params);
		       if (i == 0)
		       {
		         // Both specs are UNSPECIFIED with size 0, so the button reports its natural size
		         // for its text.
		         int childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
		         int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
		         btn.measure(childWidthSpec, childHeightSpec);
		         this.buttonHeight = btn.getMeasuredHeight();
		       }
	    	}
	    }
	    
	    // Stops before the last slot, which has no Button in btns and gets its own listener below.
	    for (int i = 0; i < btns.length-1; i++) 
	    {
	      btns[i].setTag(Integer.valueOf(i));
	      btns[i].setOnClickListener(new OnClickListener()
	      {
	        public void onClick(View v)
	        {
	          // The code is written only while ActivityState.enabled is clear, so a press made
	          // while an earlier code is still pending is dropped; index 5, for example, gives
	          // bytes 0x00 and 0x05.
	          int index = ((Integer)v.getTag()).intValue();
	          // pass the pressed button's index on as two bytes, high byte first
	          if (!ActivityState.enabled)
	          {
	            ActivityState.buffer[0] = ((byte)((byte)(index >> 8) & 0xFF));
	            ActivityState.buffer[1] = ((byte)(index & 0xFF));
	            ActivityState.enabled = true;
	          }
	        }
	      });
	    }	    
	    
	    // The opener's tag is its slot index, though its listener only shows the popup.
	    upButton.setTag(Integer.valueOf(btns.length-1));	    
	    upButton.setOnClickListener(new OnClickListener()
	    {
	      public void onClick(View v)
	      {
	        int index = ((Integer)v.getTag()).intValue();
	        // Relies on createPopup having run; layoutButtons calls it right after this row is
	        // built, before any click can arrive.
	        showPopup();
	      }
	    });
  }
  /**
   * Below 7 parameters, every button plus print is laid out in the page. From 7 on, the page gets
   * the short top row and the popup gets the full set. createPopup follows addTopButtons so
   * popupWindow exists before the opener can be pressed.
   */
  private void layoutButtons() {
	  if (this.itemCount < 7)
	  {
	      addButtons(this.buttonLayout);
	  }
	  else
	  {
		  addTopButtons(this.buttonLayout);
		  createPopup();
	  }
  }
  /**
   * Fills the popup with itemCount parameter buttons, a print button at index itemCount and a
   * closing image button in the last slot, in rows of three or four. For 8 parameters on a narrow
   * screen there are 10 slots in rows 0-2, 3-5, 6-8 and 9, and rowHeights holds 10 / 3 + 1 = 4
   * entries.
   */
  private void addBottomButtons(RelativeLayout buttonLayoutParent)
  {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;
    Button[] btns = new Button[this.itemCount + 2];
    
    int margin = 5;
    int btnWidth;
    
    int numOfBtnPerRow;
    if (screenWidth < 600) 
    {
      numOfBtnPerRow = 3;
    }
    else
    {
      numOfBtnPerRow = 4;
    }
    
    this.rowHeights = new int[(this.itemCount + 2) / numOfBtnPerRow + 1];
    btnWidth = (screenWidth - margin * (numOfBtnPerRow + 1)) / numOfBtnPerRow;
    int rowIndex = -1;
    int maxTextLength = 0;
    
    for (int i = 0; i < btns.length; i++) {

    	if (i == btns.length-1)
    	{
 	       int width = btnWidth;
	 	     
	       ImageButton btn = new ImageButton(this);
	       // The closing image button is kept in downButton, not in btns, so btns' last entry
	       // stays null and the listener loop below stops short of it.
	       this.downButton = btn;
           btn.setImageResource(R.drawable.myui_bg_btn_down);	
	        
	       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
	       int pos = i % numOfBtnPerRow;
	       // Same row bookkeeping as the text buttons; maxTextLength needs no reset here because
	       // this is the final slot.
	       if (pos == 0) 
	       {
	         if (rowIndex >= 0) {
	 	    	   this.totalHeight += (this.rowHeights[rowIndex] + margin);
	         }
	         rowIndex++;
	         this.rowHeights[rowIndex] = 0;
	       }
	       params.leftMargin = (margin + width) * pos + margin;
	       params.topMargin = this.totalHeight;
	       
	       buttonLayoutParent.addView(btn, params);
    	}
    	else
    	{

 	       int width = btnWidth;
		       
		       Button btn = new Button(this);
		       btns[i] = btn;
		       
		       // Slot itemCount is the print button; its label comes from resources instead of
		       // headerTexts.
		       if (i == this.itemCount)
		       {
		         btn.setText(this.getString(R.string.bt_print_Text));
		       }else
		       {
		         btn.setText(this.headerTexts.get(i));
		       }
		       
		       btn.setBackground(this.getResources().getDrawable(R.drawable.myui_bg_btn_shape));
		        
		       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		       int pos = i % numOfBtnPerRow;
		       // Starting a row closes the previous one: its height plus margin moves totalHeight
		       // down, and the new row's height and longest-label length are reset.
		       if (pos == 0)
		       {
		         if (rowIndex >= 0) {
		           this.totalHeight += (this.rowHeights[rowIndex] + margin);
		         }
		         
		         rowIndex++;
		         this.rowHeights[rowIndex] = 0;
		         maxTextLength = 0;
		       }
		       params.leftMargin = (margin + btnWidth) * (i % numOfBtnPerRow) + margin;
		       params.topMargin = this.totalHeight;
		        
		       buttonLayoutParent.addView(btn, params);
		        
		       // the row height follows the button with the longest text in the row
		       if (i < this.itemCount) 
		       {
		 	       // Only labels longer than the row's longest so far are measured, so shorter
		 	       // labels and the print button, which is never measured, leave the row height
		 	       // unchanged.
		 	       if ((this.headerTexts.get(i)).length() > maxTextLength)
			       {
				         int childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
					     int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
					     
					     btn.measure(childWidthSpec, childHeightSpec);
					     int measuredHeight = btn.getMeasuredHeight();
					     int measuredWidth = btn.getMeasuredWidth();
					     // A label wider than its slot wraps, and each whole multiple of slot
					     // width adds one font line. A natural width of 400 px in a 153 px slot
					     // gives 400 / 153 = 2 extra lines, so with 30 px lines the row height is
					     // the measured height + 60.
					     if (measuredWidth > btnWidth)
					     {
						       Paint p = btn.getPaint();
						       p.setTypeface(btn.getTypeface());
						       p.setTextSize(btn.getTextSize());
						       
						       Paint.FontMetrics fm = p.getFontMetrics();
						       // Line height from ascent to descent, rounded up to whole pixels.
						       int fontHeight = (int)Math.ceil(fm.descent - fm.ascent);
						         
						       this.rowHeights[rowIndex] = (btn.getMeasuredHeight() + measuredWidth / btnWidth * fontHeight); 
					     }
					     else
					     {
						       this.rowHeights[rowIndex] = btn.getMeasuredHeight();
					     }
				         maxTextLength = this.headerTexts.get(i).length();
			       }
		       }
    	}

    }
    
    // Only parameter buttons get the code-writing listener; length - 2 leaves out print and the
    // closing slot.
    for (int i = 0; i < btns.length-2; i++)
    {
      btns[i].setTag(Integer.valueOf(i));
      btns[i].setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          int index = ((Integer)v.getTag()).intValue();
          if (!ActivityState.enabled)
          {
            ActivityState.buffer[0] = ((byte)((byte)(index >> 8) & 0xFF));
            ActivityState.buffer[1] = ((byte)(index & 0xFF));
            ActivityState.enabled = true;
          }
          
        }
      });
    }
    
    btns[btns.length-2].setTag(Integer.valueOf(btns.length-2));
    btns[btns.length-2].setOnClickListener(new android.view.View.OnClickListener()
    {
      public void onClick(View v)
      {
        int index = ((Integer)v.getTag()).intValue();
        // Printing proceeds only when the controller reports connection state 3; any other state
        // shows the not-connected toast.
        if (PrinterController.INSTANCE.queryConnectionState() == 3)
        {
          // Optional status text is printed ahead of the table when it is set and not empty.
          if ((AppConfig.wo100StatusText != null) && (!AppConfig.wo100StatusText.isEmpty()))
          {
            PrinterController.INSTANCE.printText(AppConfig.wo100StatusText);
            PrinterController.INSTANCE.printLineBreak();
          }
          
          String timestr = DateUtil.currentDateTime();
          String headerStr = timestr + "\r\n";
          boolean printRet = PrinterController.INSTANCE.printText(headerStr);
          // A failed timestamp or header print stops the job and falls through to the same toast;
          // the result of each row print is not checked.
          if (printRet)
          {
            headerStr = "";
            for (int header = 0; header < SpecBoxShowActivityT1.this.columnCount; header++)
            {
              // Column names are joined with two spaces after each name and the line ends in CR
              // LF, so names A and B give A, two spaces, B, two spaces, CR LF.
              headerStr = headerStr + ((ScanRange)SpecBoxShowActivityT1.this.columns.get(header)).getName() + "  ";
            }
            headerStr = headerStr + "\r\n";
            printRet = PrinterController.INSTANCE.printText(headerStr);
            if (printRet) {
              // Each of the first rowCount entries of rowValues becomes one printed line, with its
              // cells joined the same way as the header.
              for (int row = 0; row < SpecBoxShowActivityT1.this.rowCount; row++)
              {
                String rowStr = "";
                for (int col = 0; col < ((ArrayList)SpecBoxShowActivityT1.this.rowValues.get(row)).size(); col++) {
                  rowStr = rowStr + (String)((ArrayList)SpecBoxShowActivityT1.this.rowValues.get(row)).get(col) + "  ";
                }
                rowStr = rowStr + "\r\n";
                PrinterController.INSTANCE.printText(rowStr);
              }
              PrinterController.INSTANCE.printLineBreak();
              // Returns after a full print so the toast below runs only when printing could not go
              // ahead.
              return;
            }
          }
          Context context = SpecBoxShowActivityT1.this;
          String messageStr = SpecBoxShowActivityT1.this.getString(R.string.str_printer_notconnected);
          Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
          return;
        }
        Context context = SpecBoxShowActivityT1.this;
        String messageStr = SpecBoxShowActivityT1.this.getString(R.string.str_printer_notconnected);
        Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
      }
    });
    this.downButton.setTag(Integer.valueOf(btns.length-1));	    
    this.downButton.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        int index = ((Integer)v.getTag()).intValue();
        // Closing only dismisses a popup that is showing; otherwise the press does nothing.
        if ((popupWindow != null) && (popupWindow.isShowing())) {
      	    popupWindow.dismiss();
        }
      }
    });
}
  /**
   * Inflates the popup layout and creates a full-width, content-height, focusable window (-1 and
   * -2 are MATCH_PARENT and WRAP_CONTENT) that closes on outside touches. It then fills the window
   * through addBottomButtons; it must run before showPopup.
   */
  private void createPopup()
  {
	  View popupView = getLayoutInflater().inflate(R.layout.ui_popupwindow, null);
	  this.popupLayout = ((RelativeLayout)popupView.findViewById(R.id.my_popupwindow));
	  
	  this.popupWindow = new PopupWindow(popupView, -1, -2, true);
	  this.popupWindow.setTouchable(true);
	  this.popupWindow.setOutsideTouchable(true);
	  this.popupWindow.getContentView().setFocusableInTouchMode(true);
	  this.popupWindow.getContentView().setFocusable(true);
	  
	  this.popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	  
	  addBottomButtons(this.popupLayout);
  }
  /**
   * Lays all parameter buttons and a trailing print button directly in the page, in rows fitted
   * the same way as the popup's. For 5 parameters on a narrow screen there are 6 slots in rows 0-2
   * and 3-5, and rowHeights gets 6 / 3 + 1 = 3 entries.
   */
  private void addButtons(RelativeLayout buttonLayoutParent) 
  {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;
    Button[] btns = new Button[this.itemCount + 1];
    
    int margin = 5;
    int btnWidth;
    
    int numOfBtnPerRow;
    if (screenWidth < 600) 
    {
      numOfBtnPerRow = 3;
    }
    else
    {
      numOfBtnPerRow = 4;
    }
    
    this.rowHeights = new int[(this.itemCount + 1) / numOfBtnPerRow + 1];
    btnWidth = (screenWidth - margin * (numOfBtnPerRow + 1)) / numOfBtnPerRow;
    int rowIndex = -1;
    int maxTextLength = 0;
    
    for (int i = 0; i < btns.length; i++)
    {
      int width = btnWidth;
      
      Button btn = new Button(this);
      btns[i] = btn;
      if (i == this.itemCount) {
        btn.setText(getString(R.string.bt_print_Text));
      } else {
        btn.setText(this.headerTexts.get(i));
      }
      btn.setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape));
      

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
      int pos = i % numOfBtnPerRow;
      if (pos == 0)
      {
        if (rowIndex >= 0) {
          this.totalHeight += (this.rowHeights[rowIndex] + margin);
        }
        rowIndex++;
        this.rowHeights[rowIndex] = 0;
        maxTextLength = 0;
      }
      params.leftMargin = (margin + btnWidth) * (i % numOfBtnPerRow) + margin;
      // Each button's top is the running totalHeight, so each row sits below the fitted height of
      // the row above plus margin.
      params.topMargin = this.totalHeight;
      
      buttonLayoutParent.addView(btns[i], params);
      
      if (i < this.itemCount)
      {
        if ((this.headerTexts.get(i)).length() > maxTextLength)
        {
          int childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
          int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
          
          btns[i].measure(childWidthSpec, childHeightSpec);
          int measuredHeight = btns[i].getMeasuredHeight();
          int measuredWidth = btns[i].getMeasuredWidth();
          if (measuredWidth > btnWidth)
          {
            Paint p = btns[i].getPaint();
            p.setTypeface(btns[i].getTypeface());
            p.setTextSize(btns[i].getTextSize());
            
            Paint.FontMetrics fm = p.getFontMetrics();
            int fontHeight = (int)Math.ceil(fm.descent - fm.ascent);
            
            this.rowHeights[rowIndex] = (btns[i].getMeasuredHeight() + measuredWidth / btnWidth * fontHeight); 
          }
          else {
            this.rowHeights[rowIndex] = btns[i].getMeasuredHeight();
          }
          maxTextLength = this.headerTexts.get(i).length();
        }
      }
    }
    
    for (int i = 0; i < btns.length-1; i++)
    {
      btns[i].setTag(Integer.valueOf(i));
      btns[i].setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          int index = ((Integer)v.getTag()).intValue();
          if (!ActivityState.enabled)
          {
            ActivityState.buffer[0] = ((byte)((byte)(index >> 8) & 0xFF));
            ActivityState.buffer[1] = ((byte)(index & 0xFF));
            ActivityState.enabled = true;
          } 
    	  // Presses are also appended to the diagnostic status text and written to the log unless
    	  // recording is paused; tags start at 0, so only the pause flag decides.
    	  if ((!AppConfig.recordPaused) && (index >= 0)) {
	    	  AppConfig.diagStatusText = (AppConfig.diagStatusText + "SpecBoxBtn" + Integer.toString(index) + "\n");
	    	  FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
	      }
        }
      });
    }
    

    // Here the print button is the last slot; its listener matches the popup's print handler step
    // for step.
    btns[btns.length-1].setTag(Integer.valueOf(btns.length-1));
    btns[btns.length-1].setOnClickListener(new android.view.View.OnClickListener()
    {
      public void onClick(View v)
      {
        int index = ((Integer)v.getTag()).intValue();
        if (PrinterController.INSTANCE.queryConnectionState() == 3)
        {
          if ((AppConfig.wo100StatusText != null) && (!AppConfig.wo100StatusText.isEmpty()))
          {
            PrinterController.INSTANCE.printText(AppConfig.wo100StatusText);
            PrinterController.INSTANCE.printLineBreak();
          }
          
          String timestr = DateUtil.currentDateTime();
          String headerStr = timestr + "\r\n";
          boolean printRet = PrinterController.INSTANCE.printText(headerStr);
          if (printRet)
          {
            headerStr = "";
            for (int header = 0; header < SpecBoxShowActivityT1.this.columnCount; header++)
            {
              headerStr = headerStr + ((ScanRange)SpecBoxShowActivityT1.this.columns.get(header)).getName() + "  ";
            }
            headerStr = headerStr + "\r\n";
            printRet = PrinterController.INSTANCE.printText(headerStr);
            if (printRet) {
              for (int row = 0; row < SpecBoxShowActivityT1.this.rowCount; row++)
              {
                String rowStr = "";
                for (int col = 0; col < ((ArrayList)SpecBoxShowActivityT1.this.rowValues.get(row)).size(); col++) {
                  rowStr = rowStr + (String)((ArrayList)SpecBoxShowActivityT1.this.rowValues.get(row)).get(col) + "  ";
                }
                rowStr = rowStr + "\r\n";
                PrinterController.INSTANCE.printText(rowStr);
              }
              PrinterController.INSTANCE.printLineBreak();
              return;
            }
          }
          Context context = SpecBoxShowActivityT1.this;
          String messageStr = SpecBoxShowActivityT1.this.getString(R.string.str_printer_notconnected);
          Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
          return;
        }
        Context context = SpecBoxShowActivityT1.this;
        String messageStr = SpecBoxShowActivityT1.this.getString(R.string.str_printer_notconnected);
        Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Shows the popup anchored to the window's decor view at gravity 80, Gravity.BOTTOM, with no
   * offset.
   */
  private void showPopup()
  {
	  View parent = getWindow().getDecorView();
	  this.popupWindow.showAtLocation(parent, 80, 0, 0);
  }
  /**
   * Takes the row count and rows from a new profile, packs each row's cell list into a Bundle
   * under Text0, Text1 and so on, and sends it to the adapter's handler as message 0. The title
   * row and buttons stay as built in onCreate. When there is no adapter, because columnCount was
   * 0, nothing is sent.
   */
  public void refreshData(ScanProfile profileData)
  {
    ArrayList<ArrayList<String>> list = new ArrayList();

    this.rowCount = profileData.getMaxSize();
    this.rows = profileData.getGroups();
    for (int i = 0; i < this.rowCount; i++) {
      list.add(((DataBlock)this.rows.get(i)).getNames());
    }
    Message msg = Message.obtain();
    Bundle bundle = new Bundle();
    int index = 0;
    for (ArrayList<String> element : list)
    {
      bundle.putStringArrayList("Text" + index, element);
      index++;
    }
    msg.setData(bundle);
    msg.what = 0;
    if (this.handler != null) {
      this.handler.sendMessage(msg);
    }
  }   
  /**
   * Order matters here: loadData fills the counts and widths before the title row and buttons read
   * them, and headerTexts must exist before layoutButtons labels the buttons. The list gets an
   * adapter only when there is at least one column.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    
    if (debug) {
    	Logger.log(this.logTag, "onCreate");
    }
    this.app = (DawApp)getApplication();
    AppConfig.diagStatusText = "SpecBoxShowActivity:\n";
	FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
    
    loadData();
    setContentView(R.layout.diag_specbox_show);
    LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title_lay);
    for (this.index = 0; this.index < this.columnCount; this.index += 1)
    {
      TextView tv = new TextView(this);
      tv.setText(((ScanRange)this.columns.get(this.index)).getName());
      tv.setGravity(Gravity.LEFT);
      tv.setSingleLine(false);
      tv.setTextSize(20.0F);
      tv.setLayoutParams(new android.view.ViewGroup.LayoutParams(this.columnWidths.get(this.index), android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
      titleLayout.addView(tv);
    }
    this.listView = ((ListView)findViewById(R.id.lv));
    this.buttonLayout = ((RelativeLayout)findViewById(R.id.btn_lay));
    
    this.headerTexts = new ArrayList();
    for (this.index = 0; this.index < this.itemCount; this.index += 1) {
      this.headerTexts.add(((Parameter)this.headers.get(this.index)).getName());
    }
    layoutButtons();
    if (this.columnCount > 0)
    {
      this.adapter = new SpecBoxT1Adapter(this.rowValues, this.columnWidths, this);
      this.listView.setAdapter(this.adapter);
      this.handler = ((SpecBoxT1Adapter)this.adapter).getHandler();
    }
    
    this.listView.setOnItemClickListener(new OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // list rows are reported with an offset of 128 to keep them apart from button indices
        if (!ActivityState.enabled)
        {
          // Position 3, for example, becomes 131 and is written as bytes 0x00 and 0x83.
          ActivityState.buffer[0] = ((byte)((byte)((position + 128) >> 8) & 0xFF));
          ActivityState.buffer[1] = ((byte)((position + 128) & 0xFF));
          ActivityState.enabled = true;
        } 
        if ((!AppConfig.recordPaused) && (position >= 0)) {
	    	  AppConfig.diagStatusText = (AppConfig.diagStatusText + "SpecBox" + Integer.toString(position) + "\n");
	    	  FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
	      }
      }
    });
    // Both registrations are undone in onDestroy; until then SpecBoxEvent2 events reach
    // onEventMainThread.
    this.lifecycleHelper.register(this);
    EventBus.getDefault().register(this);
  }
  @Override
  protected void onDestroy()
  {
    // Undoes the two registrations made at the end of onCreate, so no further profile events
    // arrive.
    super.onDestroy();
    if (debug) {
    	Logger.log(this.logTag, "onDestroy");
    }
    this.lifecycleHelper.unregister();
    EventBus.getDefault().unregister(this);
  }
  
  /**
   * EventBus delivers each SpecBoxEvent2 on the main thread, and the new profile goes straight to
   * refreshData.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(SpecBoxEvent2 event)
  {
    refreshData(event.getProfile());
  }
  
  /**
   * Back opens the result dialog instead of closing the screen, Menu is consumed with no action,
   * and other keys get the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        return true;
      }
    } else {
    	ExitDialogs.openResultDialog(this, null);
    	return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  @Override
  protected void onStart()
  {
    // Records this screen as the current one in ActivityState each time it starts.
    super.onStart();
    if (debug) {
    	Logger.log(this.logTag, "onStart");
    }
    ActivityState.setCurrentActivity(ActivityState.ActivityId.SpecBoxShowActivityT1);
  }
}
