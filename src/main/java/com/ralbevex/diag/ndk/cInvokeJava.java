/*
 * Connects a caller that works in byte frames to the link hardware and to the app's screens, all
 * through static methods. WriteAndRead and ReceiveDataByTime pass buffers to UsbFtdiPacketIo or
 * UsbPacketCodec, chosen by ActivityState.lastMessage, and can log hex dumps through
 * AppConfig.diagStatusText. DiagNotifyWaitAnswer reads a request code from the frame and parses
 * the frame into an entity with EcuResponseParser. It then broadcasts an Intent through
 * DiagMainActivity, or posts an EventBus event to a screen that is already current, and polls
 * ActivityState (currentActivity, nextActivity, enabled, buffer) until the state changes
 * elsewhere. The answer found in ActivityState.buffer is copied into Buf behind a two-byte
 * big-endian length, and ActivityState.enabled is cleared before the method returns, so the next
 * request waits for a fresh answer.
 */
package com.ralbevex.diag.ndk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.activity.DiagMainActivity;
import com.ralbevex.diag.entity.DiagModule;
import com.ralbevex.diag.entity.DiagReport;
import com.ralbevex.diag.entity.DiagSection;
import com.ralbevex.diag.entity.EcuResponseParser;
import com.ralbevex.diag.entity.EntryList;
import com.ralbevex.diag.entity.ItemList;
import com.ralbevex.diag.entity.MenuEvent;
import com.ralbevex.diag.entity.ModelInfo;
import com.ralbevex.diag.entity.ModelOption;
import com.ralbevex.diag.entity.NoButtonBoxEvent;
import com.ralbevex.diag.entity.ScanProfile;
import com.ralbevex.diag.entity.SerialConfig;
import com.ralbevex.diag.entity.SpecBoxEvent;
import com.ralbevex.diag.entity.SpecBoxEvent2;
import com.ralbevex.diag.entity.StreamSelectData;
import com.ralbevex.diag.entity.StringListHolder;
import com.ralbevex.diag.entity.StringLists;
import com.ralbevex.diag.usb.UsbFtdiPacketIo;
import com.ralbevex.diag.usb.UsbPacketCodec;
import com.ralbevex.diag.util.FileUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Every member is static, so specBoxParams and the flags below are shared by all callers in the
 * process. The result of DiagNotifyWaitAnswer also depends on the static ActivityState that the
 * screens change.
 */
public class cInvokeJava {

    /**
     * Holds the stop bits, baud rate and parity last copied from a ScanProfile in cases 36 and 37.
     * The next spec box request compares the new profile's retry count and timeout with the first
     * two values. The result decides between refreshing the open screen and opening the other spec
     * box variant. The comparison only runs when a spec box screen is already current, so the
     * first profile of a session is stored before it is ever compared.
     */
    public static SerialConfig specBoxParams = new SerialConfig();
	public static Boolean logEnabled = false;
	public static Boolean busy = false;
	public static Boolean stopped = false;
	public static Boolean connected = false;
	public static Boolean canceled = false;
	public static Boolean paused = false;
	public static Boolean waiting = false;
	public static Boolean ready = true;
	public static Boolean responseReceived = false;
	public static Boolean failed = false;
	public static Boolean finished = false;

	public static void notifyError(int errId) {
	}

	public static int getProtData(byte[] pData) {
		return 1;
	}

	public static void getGGPname(String name) {
	}

	public static int GetLocalLanguage() {
		Locale.getDefault();
		return 1;
	}

	public static int WriteAndRead2701(byte[] pSend, int iSendLen, byte[] pRcv,
			int iRcvLen, int iMaxTimeOut) {
		new StdJni();
		return 1;
	}

	// Routes the exchange over the active link ("USB" or "BT").
	public static int WriteAndRead(byte[] pSend, int iSendLen, byte[] pRcv,
								int iRcvLen, int iMaxTimeOut) {
        // iRet stays 0 when lastMessage is neither "USB" nor "BT", so nothing is sent and the
        // caller gets 0. lastMessage must not be null, because equals is called on it.
        int iRet = 0;

        // Both link classes take the same five arguments. Their result is returned unchanged, and
        // the debug dump below uses it as the number of received bytes to print.
        if (ActivityState.lastMessage.equals("USB")) {
            iRet = UsbFtdiPacketIo.sendAndReceive(pSend, iSendLen, pRcv, iRcvLen, iMaxTimeOut);
        } else if (ActivityState.lastMessage.equals("BT")) {
            iRet = UsbPacketCodec.sendAndReceive(pSend, iSendLen, pRcv, iRcvLen, iMaxTimeOut);
        }

        // Debug logging runs only while diagDebug is set and diagRunning is false. The first line
        // assigns with = rather than appending, so each exchange starts a new status text, which
        // ReceiveDataByTime may then extend.
        if (AppConfig.diagDebug && (AppConfig.diagRunning == false)) {
            // Each field is written as name:value followed by a semicolon, and the record ends
            // with a newline after the timeout. The send dump uses iSendLen and the receive dump
            // uses the returned count.
            AppConfig.diagStatusText = "pSend:" + FileUtil.hexDump(pSend, iSendLen) + ";";
            AppConfig.diagStatusText += "pRcv:" + FileUtil.hexDump(pRcv, iRet) + ";";
            AppConfig.diagStatusText += "iRet:" + Integer.toString(iRet) + ";";
            AppConfig.diagStatusText += "iMWTime:" + Integer.toString(iMaxTimeOut) + ";" + "\n";

            // writeLog receives the whole status text built so far, together with diagErrorText.
            FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
        }

        return  iRet;
    }


	public static int ReceiveDataByTime(byte[] pRcv, int iRcvLen,
										int iMaxTimeout) {
        // Only the Bluetooth link has a timed receive here. With lastMessage "USB" or any other
        // value the method reads nothing and returns 0, and the debug dump below then prints zero
        // bytes.
        int iRet = 0;

        if (ActivityState.lastMessage.equals("BT")) {
            iRet = UsbPacketCodec.receivePacket(pRcv, iRcvLen, iMaxTimeout);
        }

        // Appends to the text WriteAndRead began, so the log written below holds the preceding
        // exchange followed by this read. The text keeps growing until the next WriteAndRead
        // resets it. For example, after one WriteAndRead and two timed reads, the last writeLog
        // call receives all three records.
        if (AppConfig.diagDebug && (AppConfig.diagRunning == false)) {

            AppConfig.diagStatusText += "ReceiveDataByTime pRcv:" + FileUtil.hexDump(pRcv, iRet) + ";";
            AppConfig.diagStatusText += "iRet:" + Integer.toString(iRet) + ";";
            AppConfig.diagStatusText += "iMWTime:" + Integer.toString(iMaxTimeout) + ";" + "\n";

            FileUtil.writeLog(AppConfig.diagStatusText, AppConfig.diagErrorText);
        }

        return iRet;
    }

	public static int DiagNotifyNotWaitAnswer(byte[] pData, byte[] Buf) {
		return 1;
	}

	// Number of bytes (at most len) that fit both into dst from dstOffset and src from srcOffset.
	private static int fitLength(int len, byte[] dst, int dstOffset, byte[] src, int srcOffset) {
		// Each subtraction gives the room left after an offset, and the outer max turns negative
		// room or a negative len into 0. Example: len 300, a 64-byte dst from offset 7 leaves 57,
		// and a 256-byte src from offset 3 leaves 253, so 57 is returned. An offset past the end
		// of its array gives 0.
		return Math.max(0, Math.min(len, Math.min(dst.length - dstOffset, src.length - srcOffset)));
	}

	// pData[3] selects the UI request; the answer is written to Buf[4..],
	// its total length to Buf[0..1].
	public static int DiagNotifyWaitAnswer(byte[] pData, byte[] Buf) {

        // The mask reads the request code as unsigned, so a byte of 0x90 selects 144 rather than
        // -112. pData must hold at least four bytes.
        int Action = pData[3] & 0xff;
        // 6 is the reply length most cases report: four header bytes plus two answer bytes at
        // Buf[4] and Buf[5]. Cases that carry text overwrite it with their own total, and case 100
        // also uses this starting value as its write position. No case writes Buf[2] or Buf[3], so
        // those keep whatever the caller passed.
        int iRet = 6;

        Intent intent;
        Bundle bundle;

        // Most cases follow one handshake. They wait until some screen is registered and set the
        // screen to expect. They deliver the parsed data by local broadcast, or by EventBus when
        // the matching screen is already current. They then sleep-poll ActivityState and copy
        // ActivityState.buffer into Buf. The loops block the calling thread and end only when
        // ActivityState is changed elsewhere. An InterruptedException is printed and the loop
        // carries on.
        switch (Action) {
            case 1:
                // Case 1 fills a DiagModule from the text list in pData and shows it as a menu.
                DiagModule diagModuleMenu = new DiagModule();
                EcuResponseParser.parseTextList(pData, diagModuleMenu);

                // The same string serves as the Intent action and the Bundle key, so a receiver
                // reads the menu back under that key. The same pairing is used by most other
                // cases.
                intent = new Intent("SPT_MENU_ID");
                bundle = new Bundle();

                bundle.putSerializable("SPT_MENU_ID", diagModuleMenu);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                // Polls in 100 ms steps until some screen has registered as current. The checks
                // below compare against the current screen, so they need a value other than
                // NoActivity.
                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.MenuShowActivity);

                // When a menu screen is already current, either the show or the refresh one, the
                // new menu is posted on EventBus for that screen. In any other state the Intent
                // carrying the same DiagModule is broadcast instead.
                if (ActivityState.currentActivity == ActivityState.ActivityId.MenuShowActivity) {
                    EventBus.getDefault().post(new MenuEvent(diagModuleMenu));
                }
                else if(ActivityState.currentActivity == ActivityState.ActivityId.MenuShowRefreshActivity) {
                    EventBus.getDefault().post(new MenuEvent(diagModuleMenu));
                }
                else {
                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_MENU_ID sendBroadcast");
                }

                // Blocks until ActivityState.enabled turns true, which marks ActivityState.buffer
                // as holding the answer. enabled is cleared at the end of every call that returns,
                // so a true left by a finished request cannot end this wait.
                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // The two answer bytes are copied as they are. iRet is still 6, so the header
                // below covers Buf[0..5].
                Buf[4] = ActivityState.buffer[0];
                Buf[5] = ActivityState.buffer[1];

                // The header is a big-endian length, high byte first: 6 gives 0x00 0x06 and 300
                // gives 0x01 0x2C. The (byte) cast keeps only the low eight bits, so no mask is
                // needed.
                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;

                break;

            case 2:

                // Case 2 parses trouble codes into an EntryList and broadcasts them
                // unconditionally; there is no EventBus path for a code screen that is already
                // open.
                EntryList entryListTroubleCodes = new EntryList();
                EcuResponseParser.parseTroubleCodes(pData, entryListTroubleCodes);

                intent = new Intent("SPT_TROUBLE_CODE_ID");
                bundle = new Bundle();

                bundle.putSerializable("SPT_TROUBLE_CODE_ID", entryListTroubleCodes);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                // Same wait for a registered screen as in case 1, then the code screen is set as
                // expected and the Intent is sent.
                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.DTCShowActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict) Log.e("DiagNotifyWaitAnswer", "SPT_TROUBLE_CODE_ID sendBroadcast");

                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // Only one answer byte is copied here, into Buf[4], while the header reports the
                // default length of 6.
                Buf[4] = ActivityState.buffer[0];

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;

                break;

            case 3:

                // Case 3 parses an address list from pData for a stream selection screen.
                StreamSelectData streamSelectData = new StreamSelectData();
                EcuResponseParser.parseAddressList(pData, streamSelectData);

                intent = new Intent("SPT_STREAM_SELECT_ID");
                bundle = new Bundle();

                bundle.putSerializable("SPT_STREAM_SELECT_ID", streamSelectData);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.DataStreamSelectActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict) Log.e("DiagNotifyWaitAnswer", "SPT_STREAM_SELECT_ID sendBroadcast");

                // After this wait, the answer is copied byte for byte, with its own count, instead
                // of the fixed two bytes.
                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // In the answer, buffer[2] holds a count and that many bytes follow from
                // buffer[3]. buffer[0..1] are passed through unchanged ahead of them.
                int bufferLen = ActivityState.buffer[2] & 0xff;
                // buffer[3] lands at Buf[7], so offsets 7 and 3 keep both loop indexes in range.
                // The last write goes to Buf[bufferLen + 6] and the last read comes from
                // buffer[bufferLen + 2].
                bufferLen = fitLength(bufferLen, Buf, 7, ActivityState.buffer, 3);
                int idx = bufferLen + 3;

                // Example: a count of 5 with enough room gives idx 8. buffer[0..7] go to
                // Buf[4..11], Buf[6] is then set to 5, and iRet becomes 12, written as 0x00 0x0C.
                for (int i = 0; i < idx; ++i)
                    Buf[i + 4] = ActivityState.buffer[i];
                // The count byte is rewritten because clamping may have lowered it below the value
                // copied from buffer[2].
                Buf[6] = (byte)bufferLen;

                iRet = idx + 4;

                Buf[0] = (byte)((iRet >> 8) & 0xFF);
                Buf[1] = (byte)(iRet & 0xFF);

                break;

            case 7:
            case 8:
            case 16:
                // Cases 7, 8 and 16 share one input box path. A ModelInfo is filled from a string
                // pair in pData and broadcast to the input box screen.
                ModelInfo inputBoxInfo = new ModelInfo();
                EcuResponseParser.parseStringPair(pData, inputBoxInfo);
                intent = new Intent("SPT_INPUTBOX_TEXT");
                bundle = new Bundle();

                bundle.putSerializable("SPT_INPUTBOX_TEXT", inputBoxInfo);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.InputBoxActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict)
                    Log.e("DiagNotifyWaitAnswer", "SPT_INPUTBOX_TEXT sendBroadcast");

                // The answer in ActivityState.buffer begins with a big-endian length, which is
                // read once this wait ends.
                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // two length bytes followed by the text, then a terminating zero
                int textLen = (ActivityState.buffer[0] & 0xff) * 256 + (ActivityState.buffer[1] & 0xff);
                // Destination offset 7 rather than 6 keeps one byte free for the terminating zero
                // at Buf[textLen + 6]. Source offset 2 skips the two length bytes.
                textLen = fitLength(textLen, Buf, 7, ActivityState.buffer, 2);
                int idx1 = textLen + 2;

                // The copy includes buffer[0..1], which the next two lines replace with the
                // clamped length.
                for (int i = 0; i < idx1; ++i) {
                    Buf[i + 4] = ActivityState.buffer[i];
                }
                Buf[4] = (byte)((textLen >> 8) & 0xFF);
                Buf[5] = (byte)(textLen & 0xFF);
                Buf[(idx1 + 4)] = 0;

                // iRet counts 4 header bytes, 2 length bytes, the text and the zero. Example:
                // textLen 10 gives idx1 12, so buffer[0..11] fill Buf[4..15], the zero goes to
                // Buf[16], and iRet is 17. An empty answer gives iRet 7, with only the zero after
                // the length.
                iRet = idx1 + 5;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 5:

                // Case 5 parses a text pair into a ModelOption for a box without buttons.
                ModelOption diagModelOption = new ModelOption();
                EcuResponseParser.parseTextPair(pData, diagModelOption);

                intent = new Intent("SPT_NOBUTTONBOX_TEXT");
                bundle = new Bundle();

                // The Intent action is SPT_NOBUTTONBOX_TEXT, but the extra is stored under
                // SPT_MESSAGEBOX_TEXT, so the receiver must read that key.
                bundle.putSerializable("SPT_MESSAGEBOX_TEXT", diagModelOption);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.ShowNoButtonBoxActivity);

                // If the no-button box is already current, it gets the new text through EventBus
                // instead of a second broadcast.
                if (ActivityState.currentActivity == ActivityState.ActivityId.ShowNoButtonBoxActivity) {
                    EventBus.getDefault().post(new NoButtonBoxEvent(diagModelOption));
                }
                else {
                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_MENU_ID sendBroadcast");
                }

                // Unlike the boxes that return an answer, this waits for a screen change rather
                // than for enabled. It polls every 20 ms until the current screen equals
                // ActivityState.nextActivity, and ActivityState.buffer is never read.
                while (ActivityState.currentActivity != ActivityState.nextActivity) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                if (AppConfig.logStrict)
                    Log.e("DiagNotifyWaitAnswer", "SPT_NOBUTTONBOX_TEXT sendBroadcast");

                // The reply is only the header reporting 6; no answer byte is copied from
                // ActivityState.buffer.
                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;

                break;

            case 6:

                // Case 6 assigns diagModelOption, which is declared in case 5. Java switch cases
                // share one scope, so the variable is visible here but must be assigned before
                // use.
                diagModelOption = new ModelOption();
                EcuResponseParser.parseTextPairShort(pData, diagModelOption);
                intent = new Intent("SPT_MESSAGEBOX_TEXT");

                bundle = new Bundle();

                bundle.putSerializable("SPT_MESSAGEBOX_TEXT", diagModelOption);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.ShowMessageBoxActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict) Log.e("DiagNotifyWaitAnswer", "SPT_MESSAGEBOX_TEXT sendBroadcast");

                // The message box does return an answer, so this case waits for enabled, unlike
                // case 5.
                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // One answer byte is copied into Buf[4], and the header reports 6.
                Buf[4] = ActivityState.buffer[0];

                iRet = 6;
                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 9:

                // Case 9 handles an active test screen. It updates an open test screen in place
                // when one is current and opens one otherwise; diagReport is only filled in that
                // last branch.
                DiagReport diagReport = new DiagReport();
                // Polls in 50 ms steps here, shorter than the 100 ms used by the box cases.
                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // With the show screen current and enabled still false, no answer is pending, so
                // the request's strings are posted to the open screen.
                if (ActivityState.currentActivity == ActivityState.ActivityId.ActiveTestShowActivity) {
                    if (!ActivityState.enabled) {

                        ArrayList<String> addressList = new ArrayList<String>();
                        ArrayList<String> listTitles = new ArrayList<String>();
                        ArrayList<String> listUnits = new ArrayList<String>();

                        // Current is set to NoActivity before posting so that the wait below ends
                        // only after the screen reports ActiveTestRefreshActivity again. Without
                        // the reset, the refresh branch would find that id already set and stop
                        // waiting at once.
                        ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                        // The parser fills titles, addresses and units, and StringLists receives
                        // them in that same order.
                        EcuResponseParser.parseDataStreamStrings(pData, listTitles, addressList, listUnits);
                        EventBus.getDefault().post(new StringLists(listTitles, addressList, listUnits));

                        while (ActivityState.currentActivity != ActivityState.ActivityId.ActiveTestRefreshActivity) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // When an answer is already pending, the two answer bytes are copied here.
                        // The shared code after the branches copies them again and sets the length
                        // to 6.
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                } else if (ActivityState.currentActivity == ActivityState.ActivityId.ActiveTestRefreshActivity) {
                    // The refresh screen follows the same two paths as the show screen, and its
                    // update wait also targets ActiveTestRefreshActivity.
                    if (!ActivityState.enabled) {

                        ArrayList<String> addressList = new ArrayList<String>();
                        ArrayList<String> listTitles = new ArrayList<String>();
                        ArrayList<String> listUnits = new ArrayList<String>();

                        ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                        EcuResponseParser.parseDataStreamStrings(pData, listTitles, addressList, listUnits);
                        EventBus.getDefault().post(new StringLists(listTitles, addressList, listUnits));

                        if (AppConfig.logStrict)
                            Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                        while (ActivityState.currentActivity != ActivityState.ActivityId.ActiveTestRefreshActivity) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    } else {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                } else {

                    // No test screen is current, so the frame is parsed into a DiagReport and
                    // broadcast with Action "New". The wait below ends once ActiveTestShowActivity
                    // becomes current.
                    EcuResponseParser.parseDataStreams(pData, diagReport);
                    intent = new Intent("SPT_ACTIVE_TEST");

                    bundle = new Bundle();

                    bundle.putString("Action", "New");

                    bundle.putSerializable("SPT_ACTIVE_TEST", diagReport);

                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    ActivityState.setNextActivity(ActivityState.ActivityId.ActiveTestShowActivity);

                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                    while (ActivityState.currentActivity != ActivityState.ActivityId.ActiveTestShowActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                }

                // With an answer pending, both bytes come from ActivityState.buffer. Otherwise
                // both become 0xFF (-1 as a byte). The length is 6 on every path through case 9.
                if (ActivityState.enabled) {
                    Buf[4] = ActivityState.buffer[0];
                    Buf[5] = ActivityState.buffer[1];
                } else {
                    Buf[4] = -1;
                    Buf[5] = -1;
                }

                iRet = 6;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 15:
                // Case 15 uses the same input box screen and answer layout as cases 7, 8 and 16,
                // but packs the reply differently.
                ModelInfo diagModelInfo = new ModelInfo();
                EcuResponseParser.parseStringPair(pData, diagModelInfo);
                intent = new Intent("SPT_INPUTBOX_TEXT");
                bundle = new Bundle();

                bundle.putSerializable("SPT_INPUTBOX_TEXT", diagModelInfo);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.InputBoxActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict) Log.e("DiagNotifyWaitAnswer", "SPT_INPUTBOX_TEXT sendBroadcast");

                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // bufferLen is the variable declared in case 3. It is assigned here before being
                // read, as the shared switch scope requires.
                bufferLen = (ActivityState.buffer[0] & 0xff) * 256 + (ActivityState.buffer[1] & 0xff);
                // Offsets 7 and 2 leave one byte for the terminating zero at Buf[bufferLen + 6]
                // and skip the two length bytes.
                bufferLen = fitLength(bufferLen, Buf, 7, ActivityState.buffer, 2);

                // An empty answer gives only the zero length at Buf[4..5] and a total of 6 with no
                // terminating zero. Cases 7, 8 and 16 answer 7, with a zero, in the same
                // situation.
                if (bufferLen == 0) {
                    Buf[4] = 0;
                    Buf[5] = 0;
                    iRet = 2;
                } else {
                    Buf[4] = (byte)((bufferLen >> 8) & 0xFF);
                    Buf[5] = (byte)(bufferLen & 0xFF);

                    for (int i = 0; i < bufferLen; ++i) {
                        Buf[i + 6] = ActivityState.buffer[(i + 2)];
                    }
                    Buf[(bufferLen + 6)] = 0;

                    // Example: 10 text bytes give 10 + 2 + 1 = 13, raised to 17 by the header
                    // addition below. The zero at Buf[16] is counted.
                    iRet = bufferLen + 2 + 1;
                }
                iRet += 4;
                Buf[0] = (byte)((iRet >> 8) & 0xFF);
                Buf[1] = (byte)(iRet & 0xFF);

                break;

            case 26:
                // Case 26 passes the frame to openDatabase without any screen or wait. It answers
                // 1 in Buf[4] with length 6.
                EcuResponseParser.openDatabase(pData);

                Buf[4] = 1;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;

                break;

            case 4:
            case 33:
                // Cases 4 and 33 show a data stream. dataStreamInfo is only filled when no stream
                // screen is current.
                DiagSection dataStreamInfo = new DiagSection();

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // When the stream screen is current and no answer is pending, the new values are
                // posted on EventBus. The break inside the enabled check leaves the switch at once
                // and skips the shared reply code below. The reset of enabled after the switch
                // still runs.
                if (ActivityState.currentActivity == ActivityState.ActivityId.DataStreamShowActivity) {
                    if (ActivityState.enabled) {
                        // answer already available; length bytes report the 6-byte reply
                        Buf[4] = ActivityState.buffer[0];
                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                        break;
                    }

                    ArrayList<String> valueList = new ArrayList<String>();

                    // As in case 9, setting current to NoActivity first means the wait ends only
                    // when the screen sets DataStreamRefreshActivity again.
                    ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                    EcuResponseParser.parseStringList(pData, valueList);
                    EventBus.getDefault().post(new StringListHolder(valueList));

                    while (ActivityState.currentActivity != ActivityState.ActivityId.DataStreamRefreshActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (ActivityState.currentActivity == ActivityState.ActivityId.DataStreamRefreshActivity) {
                    if (ActivityState.enabled) {
                        // As in the show branch, Buf[4] and the length bytes Buf[0..1] are set.
                        Buf[4] = ActivityState.buffer[0];
                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                        break;
                    }

                    ArrayList<String> valueList = new ArrayList<String>();

                    // The refresh screen receives the values the same way, and the wait again
                    // targets DataStreamRefreshActivity.
                    ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                    EcuResponseParser.parseStringList(pData, valueList);
                    EventBus.getDefault().post(new StringListHolder(valueList));

                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_DATASTREAM_ID sendBroadcast");

                    while (ActivityState.currentActivity != ActivityState.ActivityId.DataStreamRefreshActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no stream screen current, the items are parsed into a DiagSection and
                    // broadcast with Action "New", and the method waits for
                    // DataStreamShowActivity.
                    EcuResponseParser.parseDataStreamItems(pData, dataStreamInfo);
                    intent = new Intent("SPT_DATASTREAM_ID");

                    bundle = new Bundle();

                    bundle.putString("Action", "New");

                    bundle.putSerializable("SPT_DATASTREAM_ID", dataStreamInfo);

                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    ActivityState.setNextActivity(ActivityState.ActivityId.DataStreamShowActivity);

                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_DATASTREAM_ID sendBroadcast");

                    while (ActivityState.currentActivity != ActivityState.ActivityId.DataStreamShowActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The stream reply has one answer byte, 0 when no answer is pending, with length
                // 6.
                if (ActivityState.enabled) {
                    Buf[4] = ActivityState.buffer[0];
                } else {
                    Buf[4] = 0;
                }

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 36:
                // Case 36 drives the spec box screens. They come in a plain and a T1 variant, each
                // with a show id and a refresh id, so four ids are checked below.
                ScanProfile scanProfile = new ScanProfile();

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // On either show screen, a pending answer is copied at once with length 6.
                // Otherwise the frame is parsed and compared with specBoxParams.
                if ((ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivity) ||
                        (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivityT1)) {
                    if (ActivityState.enabled) {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        iRet = 6;

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                    else {

                        EcuResponseParser.parseFunctionInfo(pData, scanProfile);
                        // Equal values keep the open screen. It receives the profile through
                        // EventBus, as SpecBoxEvent2 for T1 or SpecBoxEvent for plain, and the
                        // method waits for the matching refresh id. Example: specBoxParams holding
                        // stop bits 3 and baud rate 4, with a profile of retry count 3 and timeout
                        // 4, takes this path; a retry count of 5 does not.
                        if ((specBoxParams.getStopBits() ==  scanProfile.getRetryCount()) &&
                                (specBoxParams.getBaudRate() == scanProfile.getTimeout())) {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                // Setting current to NoActivity before the post makes the refresh
                                // wait below depend on a new report from the screen.
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent2(scanProfile));
                                // The profile is stored only after the comparison has used the old
                                // values. Retry count, timeout and max size go to stop bits, baud
                                // rate and parity.
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent(scanProfile));
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                        else {
                            // Changed values open the other variant. From the plain show screen,
                            // the T1 Intent is broadcast and the wait targets
                            // SpecBoxShowActivityT1. From the T1 show screen, the plain Intent is
                            // broadcast and the wait targets SpecBoxShowActivity. Both paths store
                            // the profile in specBoxParams before waiting.
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivity) {
                                intent = new Intent("SPT_SPEC_BOX_T1");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX_T1", scanProfile);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivityT1);

                                DiagMainActivity.sendLocalBroadcast(intent);
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                intent = new Intent("SPT_SPEC_BOX");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX", scanProfile);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                                DiagMainActivity.sendLocalBroadcast(intent);

                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
                else if ((ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivity) ||
                        (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivityT1)) {
                    // Refresh screens mirror the show screens: a pending answer is copied, and
                    // equal values refresh in place through the event for the current variant.
                    // Changed values broadcast the other variant, from plain refresh to T1 show
                    // and from T1 refresh to plain show.
                    if (ActivityState.enabled) {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        iRet = 6;

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                    else {

                        EcuResponseParser.parseFunctionInfo(pData, scanProfile);
                        if ((specBoxParams.getStopBits() ==  scanProfile.getRetryCount()) &&
                                (specBoxParams.getBaudRate() == scanProfile.getTimeout())) {
                            // A T1 refresh screen gets SpecBoxEvent2 and is awaited as
                            // SpecBoxRefreshActivityT1 again. The plain refresh screen gets
                            // SpecBoxEvent.
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent2(scanProfile));
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                if (AppConfig.logStrict)
                                    Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent(scanProfile));
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                if (AppConfig.logStrict)
                                    Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                        else {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                intent = new Intent("SPT_SPEC_BOX_T1");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX_T1", scanProfile);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivityT1);

                                DiagMainActivity.sendLocalBroadcast(intent);
                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                intent = new Intent("SPT_SPEC_BOX");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX", scanProfile);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                                DiagMainActivity.sendLocalBroadcast(intent);

                                specBoxParams.setStopBits(scanProfile.getRetryCount());
                                specBoxParams.setBaudRate(scanProfile.getTimeout());
                                specBoxParams.setParity(scanProfile.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
                else {

                    // No spec box screen is current, so the plain variant is opened and the
                    // profile recorded, letting the next spec box request compare against it.
                    EcuResponseParser.parseFunctionInfo(pData, scanProfile);
                    intent = new Intent("SPT_SPEC_BOX");
                    bundle = new Bundle();

                    bundle.putString("Action", "New");

                    bundle.putSerializable("SPT_SPEC_BOX", scanProfile);

                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                    specBoxParams.setStopBits(scanProfile.getRetryCount());
                    specBoxParams.setBaudRate(scanProfile.getTimeout());
                    specBoxParams.setParity(scanProfile.getMaxSize());

                    while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // As in case 9, the reply is two answer bytes, or 0xFF 0xFF when none is pending,
                // with length 6 on every path.
                if (ActivityState.enabled) {
                    Buf[4] = ActivityState.buffer[0];
                    Buf[5] = ActivityState.buffer[1];
                } else {
                    Buf[4] = -1;
                    Buf[5] = -1;
                }

                iRet = 6;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 37:
                // Same flow as case 36, except that pData is parsed with parseFunctionInfoAlt instead
                // of parseFunctionInfo.
                ScanProfile specBoxData = new ScanProfile();

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if ((ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivity) ||
                        (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivityT1)) {
                    if (ActivityState.enabled) {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        iRet = 6;

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                    else {

                        EcuResponseParser.parseFunctionInfoAlt(pData, specBoxData);
                        // The comparison reads the same specBoxParams as case 36, so a profile
                        // stored by either case decides how the other one refreshes.
                        if ((specBoxParams.getStopBits() ==  specBoxData.getRetryCount()) &&
                                (specBoxParams.getBaudRate() == specBoxData.getTimeout())) {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent2(specBoxData));
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent(specBoxData));
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxShowActivity) {
                                intent = new Intent("SPT_SPEC_BOX_T1");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX_T1", specBoxData);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivityT1);

                                DiagMainActivity.sendLocalBroadcast(intent);
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                intent = new Intent("SPT_SPEC_BOX");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX", specBoxData);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                                DiagMainActivity.sendLocalBroadcast(intent);

                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                else if ((ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivity) ||
                        (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivityT1)) {
                    if (ActivityState.enabled) {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[5] = ActivityState.buffer[1];

                        iRet = 6;

                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                    }
                    else {

                        EcuResponseParser.parseFunctionInfoAlt(pData, specBoxData);
                        if ((specBoxParams.getStopBits() ==  specBoxData.getRetryCount()) &&
                                (specBoxParams.getBaudRate() == specBoxData.getTimeout())) {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent2(specBoxData));
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                                EventBus.getDefault().post(new SpecBoxEvent(specBoxData));
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else {
                            if (ActivityState.currentActivity == ActivityState.ActivityId.SpecBoxRefreshActivity) {
                                intent = new Intent("SPT_SPEC_BOX_T1");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX_T1", specBoxData);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivityT1);

                                DiagMainActivity.sendLocalBroadcast(intent);
                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivityT1) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                intent = new Intent("SPT_SPEC_BOX");
                                bundle = new Bundle();

                                bundle.putString("Action", "New");

                                bundle.putSerializable("SPT_SPEC_BOX", specBoxData);

                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                                ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                                DiagMainActivity.sendLocalBroadcast(intent);

                                specBoxParams.setStopBits(specBoxData.getRetryCount());
                                specBoxParams.setBaudRate(specBoxData.getTimeout());
                                specBoxParams.setParity(specBoxData.getMaxSize());

                                while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                else {

                    // With no spec box screen current, case 37 also opens the plain variant and
                    // records the profile.
                    EcuResponseParser.parseFunctionInfoAlt(pData, specBoxData);
                    intent = new Intent("SPT_SPEC_BOX");
                    bundle = new Bundle();

                    bundle.putString("Action", "New");

                    bundle.putSerializable("SPT_SPEC_BOX", specBoxData);

                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    ActivityState.setNextActivity(ActivityState.ActivityId.SpecBoxShowActivity);

                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                    specBoxParams.setStopBits(specBoxData.getRetryCount());
                    specBoxParams.setBaudRate(specBoxData.getTimeout());
                    specBoxParams.setParity(specBoxData.getMaxSize());

                    while (ActivityState.currentActivity != ActivityState.ActivityId.SpecBoxShowActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (ActivityState.enabled) {
                    Buf[4] = ActivityState.buffer[0];
                    Buf[5] = ActivityState.buffer[1];
                } else {
                    Buf[4] = -1;
                    Buf[5] = -1;
                }

                iRet = 6;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 35:
                // Case 35 broadcasts a directory name to FileExplorerActivity and returns the name
                // found in ActivityState.buffer once enabled is set.
                String filesDirectoryName = new String();
                filesDirectoryName = EcuResponseParser.parseString(pData);

                intent = new Intent("SPT_FILELIST_ID");
                bundle = new Bundle();

                // The directory string goes under the key "FileDirectory", not under the action
                // name as in the other cases.
                bundle.putSerializable("FileDirectory", filesDirectoryName);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.FileExplorerActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict) Log.e("DiagNotifyWaitAnswer", "SPT_ACTIVE_TEST sendBroadcast");

                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                Buf[4] = ActivityState.buffer[0];
                Buf[5] = ActivityState.buffer[1];
                // The first two answer bytes are a big-endian length. They are copied to Buf[4..5]
                // first so that the 0xffff case below returns them unchanged.
                int length = (Buf[4] & 0xFF) * 256 + (Buf[5] & 0xFF);

                // 0xffff means no file name was returned
                if (length == 0xffff) {
                    // The reply is then only the header and the two 0xFF length bytes, a total of
                    // 6.
                    length = 6;
                } else {
                    // Offset 7 reserves Buf[length + 6] for the zero. The possibly reduced length
                    // is rewritten into Buf[4..5].
                    length = fitLength(length, Buf, 7, ActivityState.buffer, 2);
                    Buf[4] = (byte)((length >> 8) & 0xFF);
                    Buf[5] = (byte)(length & 0xFF);
                    for (int i = 0; i < length; ++i) {
                        Buf[i + 6] = ActivityState.buffer[(i + 2)];
                    }
                    Buf[(length + 6)] = 0;
                    // The terminating zero is written but not counted. A 12-byte name fills
                    // Buf[6..17], puts the zero in Buf[18] and reports 18, whereas case 15 counts
                    // its zero.
                    length += 6;
                }

                Buf[0] = (byte)((length >> 8) & 0xFF);
                Buf[1] = (byte)(length & 0xFF);
                // iRet takes the total only after the header is written, because length carried
                // the count in this case.
                iRet = length;
                break;

            // Same as case 5, with pData parsed by parseTwoStrings.
            case 51:
                diagModelOption = new ModelOption();
                EcuResponseParser.parseTwoStrings(pData, diagModelOption);

                intent = new Intent("SPT_NOBUTTONBOX_TEXT");
                bundle = new Bundle();

                bundle.putSerializable("SPT_MESSAGEBOX_TEXT", diagModelOption);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                ActivityState.setNextActivity(ActivityState.ActivityId.ShowNoButtonBoxActivity);

                if (ActivityState.currentActivity == ActivityState.ActivityId.ShowNoButtonBoxActivity) {
                    EventBus.getDefault().post(new NoButtonBoxEvent(diagModelOption));
                }
                else {
                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_MENU_ID sendBroadcast");
                }

                // As in case 5, the wait ends on the screen change and no answer byte is read.
                while (ActivityState.currentActivity != ActivityState.nextActivity) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                if (AppConfig.logStrict)
                    Log.e("DiagNotifyWaitAnswer", "SPT_NOBUTTONBOX_TEXT sendBroadcast");

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 61:
                diagModelOption = new ModelOption();
                // Case 61 follows case 6, parsing the text pair with parseTwoStringsOffset and
                // returning one answer byte with length 6.
                EcuResponseParser.parseTwoStringsOffset(pData, diagModelOption);

                intent = new Intent("SPT_MESSAGEBOX_TEXT");

                bundle = new Bundle();

                bundle.putSerializable("SPT_MESSAGEBOX_TEXT", diagModelOption);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                ActivityState.setNextActivity(ActivityState.ActivityId.ShowMessageBoxActivity);

                DiagMainActivity.sendLocalBroadcast(intent);
                if (AppConfig.logStrict)
                    Log.e("DiagNotifyWaitAnswer", "SPT_MESSAGEBOX_TEXT sendBroadcast");

                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                Buf[4] = ActivityState.buffer[0];

                iRet = 6;
                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            // Same as case 1, but the menu comes from parseDataStreamList.
            case 28:
                DiagModule diagModuleDsMenu = new DiagModule();
                EcuResponseParser.parseDataStreamList(pData, diagModuleDsMenu);

                // Only the broadcast action and key differ from case 1. A menu screen that is
                // already current still receives a MenuEvent.
                intent = new Intent("SPT_DS_MENU_ID");
                bundle = new Bundle();

                bundle.putSerializable("SPT_DS_MENU_ID", diagModuleDsMenu);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ActivityState.setNextActivity(ActivityState.ActivityId.MenuShowActivity);

                if (ActivityState.currentActivity == ActivityState.ActivityId.MenuShowActivity) {
                    EventBus.getDefault().post(new MenuEvent(diagModuleDsMenu));
                }
                else if(ActivityState.currentActivity == ActivityState.ActivityId.MenuShowRefreshActivity) {
                    EventBus.getDefault().post(new MenuEvent(diagModuleDsMenu));
                }
                else {
                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_MENU_ID sendBroadcast");
                }

                // As in case 1, two answer bytes are returned once enabled is set.
                while (!ActivityState.enabled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Buf[4] = ActivityState.buffer[0];
                Buf[5] = ActivityState.buffer[1];

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 19:
                // Case 19 mirrors cases 4 and 33 for the VW stream screens. Value updates are
                // posted as ItemList, and a new screen gets a DiagSection parsed with units.
                DiagSection vwDataStreamInfo = new DiagSection();

                while (ActivityState.currentActivity == ActivityState.ActivityId.NoActivity) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (ActivityState.currentActivity == ActivityState.ActivityId.VWDataStreamShowActivity) {
                    if (ActivityState.enabled) {
                        // answer already available; length bytes report the 6-byte reply
                        Buf[4] = ActivityState.buffer[0];
                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                        break;
                    }

                    ArrayList<String> valueList = new ArrayList<String>();

                    // Setting current to NoActivity first makes the wait depend on the screen
                    // reporting VWDataStreamRefreshActivity again.
                    ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                    EcuResponseParser.parseAddressListAlt(pData, valueList);
                    EventBus.getDefault().post(new ItemList(valueList));

                    while (ActivityState.currentActivity != ActivityState.ActivityId.VWDataStreamRefreshActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (ActivityState.currentActivity == ActivityState.ActivityId.VWDataStreamRefreshActivity) {
                    // A pending answer on the refresh screen returns one byte with length 6 and
                    // leaves the switch early, as on the show screen.
                    if (ActivityState.enabled) {
                        Buf[4] = ActivityState.buffer[0];
                        Buf[0] = (byte)(iRet >> 8);
                        Buf[1] = (byte)iRet;
                        break;
                    }

                    ArrayList<String> valueList = new ArrayList<String>();

                    ActivityState.setCurrentActivity(ActivityState.ActivityId.NoActivity);
                    EcuResponseParser.parseAddressListAlt(pData, valueList);
                    EventBus.getDefault().post(new ItemList(valueList));

                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_VW_DATASTREAM_ID sendBroadcast");

                    while (ActivityState.currentActivity != ActivityState.ActivityId.VWDataStreamRefreshActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With neither VW stream screen current, the items and units are broadcast
                    // with Action "New", and the wait targets VWDataStreamShowActivity.
                    EcuResponseParser.parseDataStreamItemsWithUnit(pData, vwDataStreamInfo);
                    intent = new Intent("SPT_VW_DATASTREAM_ID");

                    bundle = new Bundle();

                    bundle.putString("Action", "New");

                    bundle.putSerializable("SPT_VW_DATASTREAM_ID", vwDataStreamInfo);

                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    ActivityState.setNextActivity(ActivityState.ActivityId.VWDataStreamShowActivity);

                    DiagMainActivity.sendLocalBroadcast(intent);
                    if (AppConfig.logStrict)
                        Log.e("DiagNotifyWaitAnswer", "SPT_VW_DATASTREAM_ID sendBroadcast");

                    while (ActivityState.currentActivity != ActivityState.ActivityId.VWDataStreamShowActivity) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The reply is one answer byte, or 0 when none is pending, with length 6, as in
                // cases 4 and 33.
                if (ActivityState.enabled) {
                    Buf[4] = ActivityState.buffer[0];
                } else {
                    Buf[4] = 0;
                }

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;

            case 100:
                // Case 100 answers from AppConfig without any screen. Buf[4] is set to 2, then the
                // language code, vehicle path and backup directory follow, each preceded by its
                // length.
                String autodiagBackupDir = AppConfig.autodiagBackupDir;
                // Lengths are byte counts from String.getBytes with the platform default charset,
                // so multi-byte characters count more bytes than characters. Each string is
                // encoded again for its array, so the length and the array agree.
                int abDirLength = AppConfig.autodiagBackupDir.getBytes().length;
                byte[] abdir = autodiagBackupDir.getBytes();
                String vehicleListPath = AppConfig.diagVehiclePath;
                int vlPathLength = AppConfig.diagVehiclePath.getBytes().length;
                byte[] vlPath = vehicleListPath.getBytes();
                String languageCode = AppConfig.languageCodeOverride;
                int lanCodeLength = AppConfig.languageCodeOverride.getBytes().length;
                byte[] lanCode = languageCode.getBytes();

                Buf[4] = 2;

                // The language code length takes one byte. The two paths below take two bytes
                // each, high byte first.
                Buf[5] = (byte)(lanCodeLength & 0xff);
                int inx = 0;
                for (inx = 0; inx < lanCodeLength; ++inx) {
                    // iRet still holds its initial 6 and serves as the write cursor, so the code
                    // starts at Buf[6].
                    Buf[(iRet++)] = lanCode[inx];
                }
                // idx is the variable declared in case 3, reused to remember each length byte's
                // position while iRet moves past it.
                idx = iRet;

                iRet = iRet + 1;
                Buf[idx] = (byte)((vlPathLength >> 8) & 0xff);
                idx = iRet;

                iRet = iRet + 1;
                Buf[idx] = (byte)(vlPathLength & 0xff);

                for (inx = 0; inx < vlPathLength; ++inx) {
                    Buf[(iRet++)] = vlPath[inx];
                }
                idx = iRet;

                iRet = iRet + 1;
                Buf[idx] = (byte)((abDirLength >> 8) & 0xff);
                idx = iRet;

                iRet = iRet + 1;
                Buf[idx] = (byte)(abDirLength & 0xff);

                for (inx = 0; inx < abDirLength; ++inx) {
                    Buf[(iRet++)] = abdir[inx];
                }
                // The total is recomputed from the lengths and equals the final cursor. Example: a
                // 2-byte code, a 20-byte path and a 15-byte directory put the path length at
                // Buf[8..9], the path at Buf[10..29], the directory length at Buf[30..31] and the
                // directory at Buf[32..46]. The total is 2 + 6 + 2 + 20 + 2 + 15 = 47.
                iRet = lanCodeLength + 6 + 2 + vlPathLength + 2 + abDirLength;

                Buf[0] = (byte)(iRet >> 8);
                Buf[1] = (byte)iRet;
                break;
            default:
                // Unknown request codes write nothing to Buf and return 0, though enabled is still
                // cleared below.
                iRet = 0;
                break;
        }

        // Clearing enabled makes the next request's waits block until the screen marks a new
        // answer ready. Cases that break out early still reach this line.
        ActivityState.enabled = false;

        // System.gc only requests a collection, and the runtime may ignore it.
        System.gc();
        // For every case except the default, the return value equals the length written into
        // Buf[0..1]. The default returns 0 and leaves the header untouched.
        return iRet;
    }
}
