/*
 * Shows the results of an active test: a table of name, value and unit rows read from a DiagReport
 * in the launching Intent, plus a grid of buttons labelled from the report's items. onCreate fills
 * the lists through loadData, builds the buttons through setupButtons, then gives the lists to
 * ActiveTestAdapter and keeps that adapter's Handler, so later StringLists events reach the table
 * through refreshValues. With fewer than seven labels every item button and a print button go
 * straight into the main area. Otherwise a single row ends in an up button that opens a popup
 * holding all labels, a print button and a down button that closes it. Item buttons hand their
 * index to ActivityState as two bytes and raise its enabled flag, while print buttons send the
 * table to PrinterController.
 */
package com.ralbevex.diag.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.ralbevex.base.BaseDiagActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.DawApp;
import com.ralbevex.diag.entity.DiagReport;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.entity.StatusInfo;
import com.ralbevex.diag.entity.StringLists;
import com.ralbevex.diag.entity.TestItem;
import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.prilelor.log.Logger;
import com.torvirel.PrinterController;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActiveTestShowActivity extends BaseDiagActivity
{
	// 测试结果LIST
	private ListView listView;
	private ActiveTestAdapter adapter;
	/**
	 * values is replaced whole by refreshValues, so the print handlers read the latest values
	 * while names and units keep what loadData put in.
	 */
	private ArrayList<String> names, values, units;
	private ArrayList<String> itemLabels;
	private Bundle extras;
	private DiagReport activeTestData;
	private ArrayList<TestItem> dataEntries;
	private ArrayList<StatusInfo> labelEntries;
	private RelativeLayout buttonLayout;
	private Handler handler;
	private PopupWindow popupWindow;
	private RelativeLayout popupLayout;
	private ImageButton upButton, downButton;
	/**
	 * Per-row heights for the current layout pass, sized as button count divided by column count
	 * plus one; e.g. 10 buttons in 3 columns gives 10/3+1 = 4 slots, rows 0 to 3.
	 */
	private int[] rowHeights;
	private DawApp app;

	private final String logTag = "ActiveTestShowActivity";
	/**
	 * Read once when the activity object is built; later changes to AppConfig.logTimestamps do not
	 * affect this instance.
	 */
	private boolean debugEnabled = AppConfig.logTimestamps;

	private int dataCount = 0, labelCount = 0;
	/**
	 * Shared loop counter for both loops in loadData; it holds labelCount once loadData returns.
	 */
	int currentIndex = 0;

	/**
	 * Reached on the main thread through onEventMainThread. It swaps the list the print buttons
	 * read, then posts message 3 with the three lists under "Text", "Value" and "Unit" to the
	 * adapter's Handler, which updates the list; handler is set in onCreate before EventBus
	 * registration, so it is present here.
	 */
	public void refreshValues(ArrayList<String> code, ArrayList<String> test, ArrayList<String> unit)
	{
		if (debugEnabled)
			Logger.log(logTag, "refreshValue.");

		values = test;
		Message msg = Message.obtain();
		msg.what = 3;
		Bundle data = new Bundle();
		data.putStringArrayList("Text", code);
		data.putStringArrayList("Value", test);
		data.putStringArrayList("Unit", unit);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Must run after onCreate has created the four lists, since it only appends to them. The loops
	 * go by the report's own counts rather than list sizes, so each count must not exceed its
	 * list's size. Row i of names, values and units comes from the same TestItem, keeping the
	 * three lists aligned by index.
	 */
	private void loadData()
	{
		// 得到Intent的附加信息的Bundle
		extras = getIntent().getExtras();
		activeTestData = (DiagReport) extras.getSerializable("SPT_ACTIVE_TEST");
		dataCount = activeTestData.getDataCount();
		labelCount = activeTestData.getLabelCount();

		dataEntries = activeTestData.getGroups();
		labelEntries = activeTestData.getItems();

		// 测试结果数据
		for (currentIndex = 0; currentIndex < dataCount; currentIndex++)
		{
			names.add(dataEntries.get(currentIndex).getTitle());
			values.add(dataEntries.get(currentIndex).getValue());
			units.add(dataEntries.get(currentIndex).getUnit());
		}

		// 设置按钮标签
		for (currentIndex = 0; currentIndex < labelCount; currentIndex++)
		{
			itemLabels.add(labelEntries.get(currentIndex).getText());
		}
	}

	/**
	 * Natural height of the first item button in layoutGridWithUp, reused as the up button's
	 * height so the two match.
	 */
	private int buttonHeight = 0;

	/**
	 * Used when there are 7 or more labels: one row of column-1 item buttons with the up button in
	 * the last cell. Since buttonCount equals column, row stays 0 and every topMargin is 10. E.g.
	 * 480 px wide: 3 columns, span (480-20)/3 = 153, labels 0 and 1 at left 5 and 163, up button
	 * at 321.
	 */
	private void layoutGridWithUp(RelativeLayout layout)
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int buttonCount = 4, column = 3;
		if (screenWidth < 600)
		{
			column = 3;
			buttonCount = 3;
		}
		else
		{
			column = 4;
			buttonCount = 4;
		}

		Button[] b = new Button[buttonCount];
		int row = -1;
		for (int i = 0; i < buttonCount; i++)
		{
			// The up button takes the last cell, reached after button 0 has been measured, so
			// buttonHeight is already set when its size is chosen.
			if (i == buttonCount - 1)
			{
				int btnSpan = (screenWidth - 5 * (column + 1)) / column;
				int btnHeight = buttonHeight;

				upButton = new ImageButton(this);
				upButton.setImageResource(R.drawable.myui_bg_btn_up);
				LayoutParams params = new LayoutParams(btnSpan, btnHeight);
				int position = i % column;
				if (position == 0)
					row++;
				// Each cell sits one span plus a 5 px gap to the right of the previous; the
				// 5*(column+1) subtracted above reserves those gaps and both outer margins.
				params.leftMargin = 5 + (5 + btnSpan) * position;
				params.topMargin = 10 + 55 * row;

				layout.addView(upButton, params);
			}
			else
			{
				int btnSpan = (screenWidth - 5 * (column + 1)) / column;
				b[i] = new Button(this);
				b[i].setText(itemLabels.get(i));
				b[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape)); // setBackgroundDrawable
				LayoutParams params = new LayoutParams(btnSpan, LayoutParams.WRAP_CONTENT);
				int position = i % column;
				if (position == 0)
					row++;
				params.leftMargin = 5 + (5 + btnSpan) * position;
				params.topMargin = 10 + 55 * row;

				layout.addView(b[i], params);
				// UNSPECIFIED specs give the button's natural height before any layout pass has
				// run.
				if (i == 0)
				{
					// 这里测量Button的高度，以便与向上键高度设置一致
					int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					b[i].measure(w, h);
					buttonHeight = b[i].getMeasuredHeight();
				}
			}
		}

		// Stops one short of b.length because that slot holds no Button; the up button fills that
		// cell.
		for (int i = 0; i < b.length - 1; i++)
		{
			b[i].setTag(Integer.valueOf(i));
			b[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = (Integer) v.getTag();

					// While enabled is already true the click leaves the buffer as it is. The
					// index goes high byte first: index 5 gives 0x00, 0x05; index 300 gives 0x01,
					// 0x2C.
					if (!ActivityState.enabled)
					{
						// 高字节在前，低字节在后
						ActivityState.buffer[0] = (byte) ((index >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (index & 0xFF);
						ActivityState.enabled = true;
					}
				}
			});
		}

		// 向上键
		upButton.setTag(Integer.valueOf(b.length - 1));
		upButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = (Integer) v.getTag();

				showPopupWindow();
			}
		});

	}

	private void setupButtons()
	{
		// Up to 6 labels plus the print button go in the main area; 7 or more use the up button
		// and popup, and the popup is built at once so the up button has something to show.
		if (labelCount < 7)
		{
			layoutButtons(buttonLayout);
		}
		else
		{
			layoutGridWithUp(buttonLayout);
			createPopupWindow();
		}
	}

	/**
	 * Fills the popup with every label button, then print at index labelCount and down at
	 * labelCount+1. Rows stack through the shared topOffset, which starts at 0 here because
	 * layoutButtons does not run in the same setupButtons call; each new row adds the previous
	 * row's height plus 5 px.
	 */
	private void layoutGridWithDown(RelativeLayout layout)
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int column = 4;
		Button[] btns = new Button[labelCount + 2];

		if (screenWidth < 600)
			column = 3;
		else
			column = 4;
		// 每行的最大行高
		rowHeights = new int[(labelCount + 2) / column + 1];

		// maxlen is the longest label seen in the current row and resets per row, so a row's
		// height follows its longest label.
		int row = -1, maxlen = 0;
		for (int i = 0; i < labelCount + 2; i++)
		{
			if (i == labelCount + 1)
			{
				int btnSpan = (screenWidth - 5 * (column + 1)) / column;
				downButton = new ImageButton(this);
				downButton.setImageResource(R.drawable.myui_bg_btn_down);
				LayoutParams params = new LayoutParams(btnSpan, LayoutParams.WRAP_CONTENT);
				int position = i % column;
				if (position == 0)
				{
					// On the first row (row is -1) topOffset keeps its starting value; later rows
					// move down by the finished row's height plus a 5 px gap.
					if (row >= 0)
						topOffset = topOffset + rowHeights[row] + 5;
					row++;
					rowHeights[row] = 0;
				}

				params.leftMargin = 5 + (5 + btnSpan) * position;
				params.topMargin = topOffset;
				layout.addView(downButton, params);
			}
			else
			{
				int btnSpan = (screenWidth - 5 * (column + 1)) / column;
				btns[i] = new Button(this);
				btns[i].setText(i == labelCount ? getString(R.string.bt_print_Text) : itemLabels.get(i));
				btns[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape)); // setBackgroundDrawable
				LayoutParams params = new LayoutParams(btnSpan, LayoutParams.WRAP_CONTENT);

				int position = i % column;
				if (position == 0)
				{
					if (row >= 0)
						topOffset = topOffset + rowHeights[row] + 5;
					row++;
					rowHeights[row] = 0;
					maxlen = 0;
				}

				params.leftMargin = 5 + (5 + btnSpan) * position;
				params.topMargin = topOffset;
				layout.addView(btns[i], params);

				// 计算需要几行的高度来显示名称
				if (i < labelCount && itemLabels.get(i).length() > maxlen)
				{
					// Only label buttons set the row height; print and down never change it, so a
					// row holding just those keeps height 0.
					maxlen = itemLabels.get(i).length();
					// 这里测量Button的高度以及文本的行高，首先要measure一下
					int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					btns[i].measure(w, h);
					int btnheight = btns[i].getMeasuredHeight();
					int textwidth = btns[i].getMeasuredWidth();
					// A measured width wider than the cell means the text wraps, so one extra text
					// line is added per whole span of width; e.g. width 400 with span 153 adds
					// 400/153 = 2 lines of ceil(descent - ascent) pixels each.
					if (textwidth > btnSpan)
					{
						Paint p = btns[i].getPaint();
						p.setTypeface(btns[i].getTypeface());
						p.setTextSize(btns[i].getTextSize());
						FontMetrics fm = p.getFontMetrics();
						int lines = (int) Math.ceil(fm.descent - fm.ascent);
						rowHeights[row] = btns[i].getMeasuredHeight() + (textwidth / btnSpan) * lines;
					}
					else
					{
						rowHeights[row] = btns[i].getMeasuredHeight();
					}
				}
			}
		}

		// btns.length - 2 covers only the label buttons; the last two slots are print and down,
		// wired below.
		for (int i = 0; i < btns.length - 2; i++)
		{
			btns[i].setTag(Integer.valueOf(i));
			btns[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = (Integer) v.getTag();

					if (!ActivityState.enabled)
					{
						// 高字节在前，低字节在后
						ActivityState.buffer[0] = (byte) ((index >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (index & 0xFF);
						ActivityState.enabled = true;
					}
				}
			});
		}

		// 打印按钮
		btns[btns.length - 2].setTag(Integer.valueOf(btns.length - 2));
		btns[btns.length - 2].setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = (Integer) v.getTag();

				// Printing goes ahead only when the connection state equals 3; any other state
				// shows the not-connected toast.
				if (PrinterController.queryConnectionState() == 3)
				{
					String data = DateUtil.currentDateTime() + "\r\n";
					// Each stage runs only if the previous printText returned true; a failed date
					// or header line falls through to the same toast. Each row is the name, two
					// spaces, then value and unit joined directly.
					if (PrinterController.printText(data))
					{
						data = getString(R.string.ds_show_title_name_Text) + "  ";
						data += getString(R.string.ds_show_title_value_Text) + "  ";
						data += getString(R.string.ds_show_title_unit_Text) + "\r\n";
						if (PrinterController.printText(data))
						{
							for (int i = 0; i < names.size(); i++)
							{
								data = names.get(i) + "  ";
								data += values.get(i);
								data += units.get(i) + "\r\n";
								PrinterController.printText(data);
							}
							// 换行
							PrinterController.printLineBreak();
							return;
						}
					}
					String strMessage = getString(R.string.str_printer_notconnected);
					Toast.makeText(ActiveTestShowActivity.this, strMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String strMessage = getString(R.string.str_printer_notconnected);
					Toast.makeText(ActiveTestShowActivity.this, strMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 向下键
		downButton.setTag(Integer.valueOf(btns.length - 1));
		downButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = (Integer) v.getTag();

				// The popup exists whenever this button does, since both are built through
				// createPopupWindow.
				if (popupWindow != null)
				{
					if (popupWindow.isShowing())
					{
						popupWindow.dismiss();
					}
				}
			}
		});
	}

	/**
	 * The PopupWindow is created focusable, so it takes key events while shown; popupLayout must
	 * be found first because layoutGridWithDown fills it.
	 */
	private void createPopupWindow()
	{
		// 加载popupwindow的布局文件
		final View container = getLayoutInflater().inflate(R.layout.ui_popupwindow, null);
		popupLayout = (RelativeLayout) container.findViewById(R.id.my_popupwindow);

		popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		// 可触摸弹出框
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// 将弹出框焦点获取，影响返回键和menu键等
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		// 设置动画
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);

		layoutGridWithDown(popupLayout);
	}

	/**
	 * Running top margin for the next row in layoutButtons and layoutGridWithDown; neither method
	 * resets it, so each adds to whatever value it finds.
	 */
	private int topOffset = 0; // 按钮布局时用到

	/**
	 * For fewer than 7 labels: every label button plus a print button as the last cell, wrapped
	 * into rows of 3 or 4, each row as tall as its longest label needs. E.g. 5 labels in 3
	 * columns: 6 buttons over rows 0 and 1, rowHeights sized 6/3+1 = 3.
	 */
	@SuppressLint("NewApi")
	private void layoutButtons(RelativeLayout layout)
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int column = 4;
		Button[] newButton = new Button[labelCount + 1];

		if (screenWidth < 600)
			column = 3;
		else
			column = 4;
		// 每行的最大行高
		rowHeights = new int[(labelCount + 1) / column + 1];

		int row = -1, maxlen = 0;
		for (int i = 0; i < labelCount + 1; i++)
		{
			int btnSpan = (screenWidth - 5 * (column + 1)) / column;
			newButton[i] = new Button(this);
			newButton[i].setText(i == labelCount ? getString(R.string.bt_print_Text) : itemLabels.get(i));
			newButton[i].setBackground(getResources().getDrawable(R.drawable.myui_bg_btn_shape)); // setBackgroundDrawable
			LayoutParams params = new LayoutParams(btnSpan, LayoutParams.WRAP_CONTENT);
			int position = i % column;
			if (position == 0)
			{
				if (row >= 0)
					topOffset = topOffset + rowHeights[row] + 5;
				row++;
				rowHeights[row] = 0;
				maxlen = 0;
			}

			params.leftMargin = 5 + (5 + btnSpan) * position;
			params.topMargin = topOffset;
			layout.addView(newButton[i], params);

			// 计算需要几行的高度来显示名称
			if (i < labelCount && itemLabels.get(i).length() > maxlen)
			{
				maxlen = itemLabels.get(i).length();
				// 这里测量Button的高度以及文本的行高，首先要measure一下
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				newButton[i].measure(w, h);
				int btnheight = newButton[i].getMeasuredHeight();
				int textwidth = newButton[i].getMeasuredWidth();
				if (textwidth > btnSpan)
				{
					Paint p = newButton[i].getPaint();
					p.setTypeface(newButton[i].getTypeface());
					p.setTextSize(newButton[i].getTextSize());
					FontMetrics fm = p.getFontMetrics();
					int lines = (int) Math.ceil(fm.descent - fm.ascent);
					rowHeights[row] = newButton[i].getMeasuredHeight() + (textwidth / btnSpan) * lines;
				}
				else
				{
					rowHeights[row] = newButton[i].getMeasuredHeight();
				}
			}
		}

		for (int i = 0; i < newButton.length - 1; i++)
		{
			newButton[i].setTag(Integer.valueOf(i));
			newButton[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = (Integer) v.getTag();

					if (!ActivityState.enabled)
					{
						// 高字节在前，低字节在后
						ActivityState.buffer[0] = (byte) ((index >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (index & 0xFF);
						ActivityState.enabled = true;
					}

					// 记录
					if ((!AppConfig.recordPaused) && (index >= 0))
					{
						AppConfig.diagStatusText += "SpecBoxBtn" + Integer.toString(index) + "\n";
						FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
					}
				}
			});
		}

		// 打印按钮
		newButton[newButton.length - 1].setTag(Integer.valueOf(newButton.length - 1));
		newButton[newButton.length - 1].setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = (Integer) v.getTag();

				if (PrinterController.queryConnectionState() == 3)
				{
					String data = "";
					// Only this print button first prints a non-empty wo100StatusText and a line
					// break ahead of the date line.
					if (AppConfig.wo100StatusText != null && !AppConfig.wo100StatusText.isEmpty())
					{
						PrinterController.printTextLine(AppConfig.wo100StatusText);
						// 换行
						PrinterController.printLineBreak();
					}

					data = DateUtil.currentDateTime() + "\r\n";
					if (PrinterController.printText(data))
					{
						data = getString(R.string.ds_show_title_name_Text) + "  ";
						data += getString(R.string.ds_show_title_value_Text) + "  ";
						data += getString(R.string.ds_show_title_unit_Text) + "\r\n";

						if (PrinterController.printText(data))
						{
							for (int i = 0; i < names.size(); i++)
							{
								data = names.get(i) + "  ";
								data += values.get(i);
								data += units.get(i) + "\r\n";
								PrinterController.printText(data);
							}
							// 换行
							PrinterController.printLineBreak();
							return;
						}
					}
					String strMessage = getString(R.string.str_printer_notconnected);
					Toast.makeText(ActiveTestShowActivity.this, strMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String strMessage = getString(R.string.str_printer_notconnected);
					Toast.makeText(ActiveTestShowActivity.this, strMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * popupWindow is set here because the up button exists only on the 7-or-more path, which calls
	 * createPopupWindow right after laying out that button.
	 */
	private void showPopupWindow()
	{
		// 显示popupwindow
		popupWindow.showAtLocation(buttonLayout, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (debugEnabled)
			Logger.log(logTag, "onCreate");

		app = (DawApp) getApplication();
		// 记录
		AppConfig.diagStatusText = "ActiveTestShow:\n";
		AppConfig.diagFinished = true;
		FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);

		// 加载主布局
		setContentView(R.layout.diag_activetest_show);

		// 获取控件对象
		listView = (ListView) findViewById(R.id.lv);
		buttonLayout = (RelativeLayout) findViewById(R.id.btn_lay);

		// 准备数据列表
		names = new ArrayList<String>();
		values = new ArrayList<String>();
		units = new ArrayList<String>();
		itemLabels = new ArrayList<String>();

		// 得到Intent的附加信息的Bundle
		loadData();

		// 设置按钮
		setupButtons();

		// 创建适配器，传入名称、数值、单位和上下文
		adapter = new ActiveTestAdapter(names, values, units, this);
		// 将适配器加到ListView中
		listView.setAdapter(adapter);

		// The handler must be taken before EventBus registration below, since each event goes
		// through refreshValues, which posts to it.
		handler = adapter.getHandler();
		// 列表项点击不做处理
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		
		//注册接收器
		registrar.register(this);
		
		// Registration comes last so no event arrives before the lists, buttons and handler exist;
		// onDestroy undoes it together with the receiver.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (debugEnabled)
			Logger.log(logTag, "onDestroy");
		registrar.unregister();
		
		EventBus.getDefault().unregister(this);
	}

	/**
	 * ThreadMode.MAIN delivers on the main thread, so refreshValues swaps values on the same
	 * thread the print handlers read it from.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(StringLists event)
	{
		refreshValues(event.getCodes(), event.getTitles(), event.getUnits());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and opens the result dialog rather than closing the screen; menu is
		// swallowed with no action.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ExitDialogs.openResultDialog(this, null);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (debugEnabled)
			Logger.log(logTag, "onStart");
		// Marks this screen as current on every start, including returns from other screens.
		ActivityState.setCurrentActivity(ActivityState.ActivityId.ActiveTestShowActivity);
	}

	// ReceiverRegistrar用来管理接收器的注册与销毁
	private ReceiverRegistrar registrar = new ReceiverRegistrar();
}
