package com.ralbevex.diag.entity;

import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.activity.ActivityState;
import com.ralbevex.diag.cache.DbdDatUtil;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.util.ByteConverter;

import java.util.ArrayList;

/**
 * Decodes diagnostic response frames into entity objects. Text ids found in a frame are
 * resolved through the native SearchIDJni library, or through DbdDatUtil when
 * AppConfig.vehicleVisible is set.
 */
public class EcuResponseParser {

    public static int openDatabase(byte[] byArray) {
        int n = 0;
        byte by = byArray[0];
        byte by2 = byArray[1];
        byte[] byArray2 = new byte[100];
        int n2 = 4;
        while (byArray[n2] != 0) {
            byArray2[n] = byArray[n2];
            ++n2;
            ++n;
        }
        if (ActivityState.searchIdJni.dbdName == null) {
            ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(byArray2);
            if (!AppConfig.vehicleVisible) {
                ActivityState.searchIdJni.dbdOpen(ActivityState.searchIdJni.dbdName);
                return 1;
            }
        } else if (!AppConfig.vehicleVisible) {
            ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(byArray2);
            ActivityState.searchIdJni.dbdClose();
            ActivityState.searchIdJni.dbdOpen(ActivityState.searchIdJni.dbdName);
            return 1;
        }
        ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(byArray2);
        DbdDatUtil.open(ActivityState.searchIdJni.dbdName);
        return 1;
    }

    public static int parseTroubleCodes(byte[] byArray, EntryList entryList) {
        DataRecord dataRecord;
        ArrayList<DataRecord> arrayList = new ArrayList<DataRecord>();
        int n = byArray[4] & 0xF;
        int n2 = (byArray[5] & 0xFF) + n * 256;
        entryList.setCount(n2);
        // the high nibble of byte 4 selects the trouble code table
        String string2 = (byArray[4] & 0xF0) == 16 ? "TCODE_EX" : ((byArray[4] & 0xF0) == 32 ? "TCODE_X" : "TCODE");
        int n3 = 0;
        while (n3 < n2) {
            dataRecord = new DataRecord();
            dataRecord.setPosition(n3);
            int n4 = (byArray[6 + 8 * n3] & 0xFF) * 0x1000000 + (byArray[7 + 8 * n3] & 0xFF) * 65536 + (byArray[8 + 8 * n3] & 0xFF) * 256 + (byArray[9 + 8 * n3] & 0xFF);
            dataRecord.setType(n4);
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, string2) : DbdDatUtil.getText(n4, string2);
            String string3 = "";
            if (byArray2 != null) {
                int n5 = 0;
                byte[] byArray3 = new byte[32];
                int n6 = 0;
                while (byArray2[n6] != 0) {
                    byArray3[n6] = byArray2[n6];
                    ++n6;
                    ++n5;
                }
                ++n5;
                dataRecord.setName(ByteConverter.decodeByLocale(byArray3));
                byte[] byArray4 = new byte[1024];
                int n8 = 0;
                while (byArray2[n5] != 0) {
                    byArray4[n8] = byArray2[n5];
                    ++n5;
                    ++n8;
                }
                dataRecord.setUnit(ByteConverter.decodeByLocale(byArray4));
                int n7 = (byArray[10 + 8 * n3] & 0xFF) * 0x1000000 + (byArray[11 + 8 * n3] & 0xFF) * 65536 + (byArray[12 + 8 * n3] & 0xFF) * 256 + (byArray[13 + 8 * n3] & 0xFF);
                dataRecord.setLength(n7);
                if (n7 == -1) {
                    string3 = "";
                } else {
                    byte[] byArray5 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n7, "TCODES") : DbdDatUtil.getText(n7, "TCODES");
                    string3 = byArray5 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray5);
                }
            } else {
                FileUtil.writeLog("NotFindID" + Integer.toString(n4 ^ 0x55555555) + ",", AppConfig.diagErrorText);
                dataRecord.setName(ByteConverter.toHex(new byte[]{(byte)(n4 >> 8 & 0xFF), (byte)(n4 & 0xFF)}));
                dataRecord.setUnit(AppConfig.noFindText);
            }
            dataRecord.setValue(string3);
            arrayList.add(dataRecord);
            ++n3;
        }
        entryList.setEntries(arrayList);
        return 1;
    }

    public static int parseDataStreams(byte[] byArray, DiagReport diagReport) {
        ArrayList<StatusInfo> arrayList = new ArrayList<StatusInfo>();
        ArrayList<TestItem> arrayList2 = new ArrayList<TestItem>();
        int n = byArray[4] & 0xFF;
        int n2 = (byArray[10 + 4 * n] & 0xFF) * 256 + (byArray[11 + 4 * n] & 0xFF);
        int n3 = 12 + 4 * n;
        int n4 = (byArray[6] & 0xFF) * 0x1000000 + (byArray[7] & 0xFF) * 65536 + (byArray[8] & 0xFF) * 256 + (byArray[9] & 0xFF);
        diagReport.setTitleId(n4);
        String string2;
        if (n4 == -1) {
            string2 = "";
        } else {
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "TEXT") : DbdDatUtil.getText(n4, "TEXT");
            string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        }
        diagReport.setTitle(string2);
        diagReport.setLabelCount(n);
        int n5 = 0;
        while (n5 < n) {
            StatusInfo statusInfo = new StatusInfo();
            statusInfo.setMode(n5);
            int n6 = (byArray[10 + 4 * n5] & 0xFF) * 0x1000000 + (byArray[11 + 4 * n5] & 0xFF) * 65536 + (byArray[12 + 4 * n5] & 0xFF) * 256 + (byArray[13 + 4 * n5] & 0xFF);
            statusInfo.setStatus(n6);
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n6, "TEXT") : DbdDatUtil.getText(n6, "TEXT");
            statusInfo.setText(byArray3 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray3));
            arrayList.add(statusInfo);
            ++n5;
        }
        diagReport.setItems(arrayList);
        diagReport.setDataCount(n2);
        int n7 = 0;
        while (n7 < n2) {
            String string3;
            TestItem testItem = new TestItem();
            testItem.setStatus(n7);
            int n8 = (byArray[n3] & 0xFF) * 0x1000000 + (byArray[n3 + 1] & 0xFF) * 65536 + (byArray[n3 + 2] & 0xFF) * 256 + (byArray[n3 + 3] & 0xFF);
            testItem.setIndex(n8);
            n3 += 4;
            byte[] byArray4 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n8, "DSTREAM") : DbdDatUtil.getText(n8, "DSTREAM");
            if (byArray4 != null) {
                int n9 = 0;
                byte[] byArray5 = new byte[512];
                int n10 = 0;
                while (byArray4[n10] != 0) {
                    byArray5[n10] = byArray4[n10];
                    ++n10;
                    ++n9;
                }
                ++n9;
                testItem.setTitle(ByteConverter.decodeByLocale(byArray5));
                byte[] byArray6 = new byte[128];
                int n11 = 0;
                while (byArray4[n9] != 0) {
                    byArray6[n11] = byArray4[n9];
                    ++n9;
                    ++n11;
                }
                string3 = ByteConverter.decodeByLocale(byArray6);
            } else {
                testItem.setTitle(AppConfig.noFindText);
                string3 = "";
            }
            testItem.setUnit(string3);
            byte[] byArray7 = new byte[150];
            int n10 = 0;
            while (byArray[n3] != 0) {
                byArray7[n10] = byArray[n3];
                ++n3;
                ++n10;
            }
            ++n3;
            testItem.setValue(ByteConverter.decodeByLocale(byArray7));
            arrayList2.add(testItem);
            ++n7;
        }
        diagReport.setGroups(arrayList2);
        return 1;
    }

    public static int parseDataStreamItems(byte[] byArray, DiagSection diagSection) {
        ArrayList<ItemDetail> arrayList = new ArrayList<ItemDetail>();
        int n = (byArray[4] & 0xFF) * 256 + (byArray[5] & 0xFF);
        diagSection.setNumber(n);
        int n2 = 6;
        int n3 = 0;
        while (n3 < n) {
            String string2;
            ItemDetail itemDetail = new ItemDetail();
            itemDetail.setPrecision(n3);
            int n4 = (byArray[n2] & 0xFF) * 0x1000000 + (byArray[n2 + 1] & 0xFF) * 65536 + (byArray[n2 + 2] & 0xFF) * 256 + (byArray[n2 + 3] & 0xFF);
            itemDetail.setMinValue(n4);
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "DSTREAM") : DbdDatUtil.getText(n4, "DSTREAM");
            if (byArray2 != null) {
                int n5 = 0;
                byte[] byArray3 = new byte[512];
                int n6 = 0;
                while (byArray2[n6] != 0) {
                    byArray3[n6] = byArray2[n6];
                    ++n6;
                    ++n5;
                }
                ++n5;
                itemDetail.setLabel(ByteConverter.decodeByLocale(byArray3));
                byte[] byArray4 = new byte[128];
                int n7 = 0;
                while (byArray2[n5] != 0) {
                    byArray4[n7] = byArray2[n5];
                    ++n5;
                    ++n7;
                }
                string2 = ByteConverter.decodeByLocale(byArray4);
            } else {
                itemDetail.setLabel(AppConfig.noFindText);
                string2 = "";
            }
            itemDetail.setDescription(string2);
            n2 += 4;
            byte[] byArray5 = new byte[150];
            int n8 = 0;
            while (byArray[n2] != 0) {
                byArray5[n8] = byArray[n2];
                ++n2;
                ++n8;
            }
            ++n2;
            itemDetail.setUnit(ByteConverter.decodeByLocale(byArray5));
            arrayList.add(itemDetail);
            ++n3;
        }
        diagSection.setEntries(arrayList);
        return 1;
    }

    public static int parseStringList(byte[] byArray, ArrayList<String> arrayList) {
        ArrayList<byte[]> arrayList2 = new ArrayList<byte[]>();
        int n = (byArray[4] & 0xFF) * 256 + (byArray[5] & 0xFF);
        int n2 = 6;
        int n3 = 0;
        while (n3 < n) {
            byte by = byArray[n2];
            byte by2 = byArray[n2 + 1];
            byte by3 = byArray[n2 + 2];
            byte by4 = byArray[n2 + 3];
            n2 += 4;
            byte[] byArray2 = new byte[150];
            int n4 = 0;
            while (byArray[n2] != 0) {
                byArray2[n4] = byArray[n2];
                ++n2;
                ++n4;
            }
            ++n2;
            arrayList.add(ByteConverter.decodeByLocale(byArray2));
            ++n3;
        }
        return n;
    }

    public static int parseDataStreamStrings(byte[] byArray, ArrayList<String> arrayList, ArrayList<String> arrayList2, ArrayList<String> arrayList3) {
        int n = (byArray[4] & 0xFF) * 4;
        int n2 = (byArray[10 + n] & 0xFF) * 256 + (byArray[11 + n] & 0xFF);
        int n3 = 12 + n;
        int n4 = 0;
        while (n4 < n2) {
            byte[] byArray2;
            int n5 = (byArray[n3] & 0xFF) * 0x1000000 + (byArray[n3 + 1] & 0xFF) * 65536 + (byArray[n3 + 2] & 0xFF) * 256 + (byArray[n3 + 3] & 0xFF);
            n3 += 4;
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n5, "DSTREAM") : DbdDatUtil.getText(n5, "DSTREAM");
            if (byArray3 != null) {
                int n6 = 0;
                byte[] byArray4 = new byte[512];
                int n7 = 0;
                while (byArray3[n7] != 0) {
                    byArray4[n7] = byArray3[n7];
                    ++n7;
                    ++n6;
                }
                ++n6;
                arrayList.add(ByteConverter.decodeByLocale(byArray4));
                byte[] byArray5 = new byte[128];
                int n8 = 0;
                while (byArray3[n6] != 0) {
                    byArray5[n8] = byArray3[n6];
                    ++n6;
                    ++n8;
                }
                arrayList3.add(ByteConverter.decodeByLocale(byArray5));
            } else {
                arrayList.add(AppConfig.noFindText);
                arrayList3.add("");
            }
            byArray2 = new byte[150];
            int n10 = 0;
            while (byArray[n3] != 0) {
                byArray2[n10] = byArray[n3];
                ++n3;
                ++n10;
            }
            ++n3;
            arrayList2.add(ByteConverter.decodeByLocale(byArray2));
            ++n4;
        }
        return n2;
    }

    public static int parseDataStreamItemsWithUnit(byte[] byArray, DiagSection diagSection) {
        ArrayList<ItemDetail> arrayList = new ArrayList<ItemDetail>();
        int n = (byArray[4] & 0xFF) * 256 + (byArray[5] & 0xFF);
        diagSection.setNumber(n);
        int n2 = 6;
        int n3 = 0;
        while (n3 < n) {
            String string2;
            ItemDetail itemDetail = new ItemDetail();
            itemDetail.setPrecision(n3);
            int n4 = (byArray[n2] & 0xFF) * 0x1000000 + (byArray[n2 + 1] & 0xFF) * 65536 + (byArray[n2 + 2] & 0xFF) * 256 + (byArray[n2 + 3] & 0xFF);
            itemDetail.setMinValue(n4);
            int n5 = n2 + 4;
            int n6 = (byArray[n5] & 0xFF) * 0x1000000 + (byArray[n5 + 1] & 0xFF) * 65536 + (byArray[n5 + 2] & 0xFF) * 256 + (byArray[n5 + 3] & 0xFF);
            itemDetail.setUnitId(n6);
            n2 = n5 + 4;
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "DSTREAM") : DbdDatUtil.getText(n4, "DSTREAM");
            if (byArray2 != null) {
                int n7 = 0;
                byte[] byArray3 = new byte[512];
                int n8 = 0;
                while (byArray2[n8] != 0) {
                    byArray3[n8] = byArray2[n8];
                    ++n8;
                    ++n7;
                }
                itemDetail.setLabel(ByteConverter.decodeByLocale(byArray3));
                byte[] byArray4 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n6, "DSTREAMU") : DbdDatUtil.getText(n6, "DSTREAMU");
                string2 = ByteConverter.decodeByLocale(byArray4);
            } else {
                itemDetail.setLabel(AppConfig.noFindText);
                string2 = "";
            }
            itemDetail.setDescription(string2);
            byte[] byArray5 = new byte[150];
            int n9 = 0;
            while (byArray[n2] != 0) {
                byArray5[n9] = byArray[n2];
                ++n2;
                ++n9;
            }
            ++n2;
            itemDetail.setUnit(ByteConverter.decodeByLocale(byArray5));
            arrayList.add(itemDetail);
            ++n3;
        }
        diagSection.setEntries(arrayList);
        return 1;
    }

    public static int parseAddressList(byte[] byArray, StreamSelectData streamSelectData) {
        ArrayList<DataItem> arrayList = new ArrayList<DataItem>();
        streamSelectData.setBitCount((byArray[4] & 0xFF) * 256 + (byArray[5] & 0xFF));
        int n = (byArray[6] & 0xFF) * 256 + (byArray[7] & 0xFF);
        streamSelectData.setBitCountValue(n);
        int n2 = 0;
        while (n2 < n) {
            DataItem dataItem = new DataItem();
            dataItem.setValue(n2);
            int n3 = (byArray[8 + 4 * n2] & 0xFF) * 0x1000000 + (byArray[9 + 4 * n2] & 0xFF) * 65536 + (byArray[10 + 4 * n2] & 0xFF) * 256 + (byArray[11 + 4 * n2] & 0xFF);
            dataItem.setIndex(n3);
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n3, "DSTREAM") : DbdDatUtil.getText(n3, "DSTREAM");
            String string2;
            if (byArray2 != null) {
                byte[] byArray3 = new byte[512];
                int n4 = 0;
                while (byArray2[n4] != 0) {
                    byArray3[n4] = byArray2[n4];
                    ++n4;
                }
                string2 = ByteConverter.decodeByLocale(byArray3);
            } else {
                FileUtil.writeLog("NotFindID" + Integer.toString(n3 ^ 0x55555555) + ",", AppConfig.diagErrorText);
                string2 = AppConfig.noFindText;
            }
            dataItem.setLabel(string2);
            arrayList.add(dataItem);
            ++n2;
        }
        streamSelectData.setItems(arrayList);
        // one mask bit per item, rounded up to whole bytes
        int n5 = n / 8 + (n % 8 == 0 ? 0 : 1);
        byte[] byArray2 = new byte[n5];
        int n6 = 0;
        while (n6 < n5) {
            byArray2[n6] = 0;
            ++n6;
        }
        streamSelectData.setMaskLength(n5);
        streamSelectData.setMask(byArray2);
        return 1;
    }

    public static int parseStringPair(byte[] byArray, ModelInfo modelInfo) {
        int n = 0;
        int n2 = (byArray[0] & 0xFF) * 256 + (byArray[1] & 0xFF);
        modelInfo.setSize(byArray[3]);
        byte[] byArray2 = new byte[n2];
        byte[] byArray3 = new byte[n2];
        int n4 = 0;
        int n5 = 4;
        while (byArray[n5] != 0) {
            byArray2[n4] = byArray[n5];
            ++n5;
            ++n4;
        }
        ++n5;
        modelInfo.setName(ByteConverter.decodeByLocale(byArray2));
        while (byArray[n5] != 0) {
            byArray3[n] = byArray[n5];
            ++n5;
            ++n;
        }
        modelInfo.setCode(ByteConverter.decodeByLocale(byArray3));
        return 1;
    }

    public static int parseTextList(byte[] byArray, DiagModule diagModule) {
        ArrayList<DataField> arrayList = new ArrayList<DataField>();
        int n = (byArray[8] & 0xFF) * 256 + (byArray[9] & 0xFF);
        int n2 = (byArray[10] & 0xFF) * 0x1000000 + (byArray[11] & 0xFF) * 65536 + (byArray[12] & 0xFF) * 256 + (byArray[13] & 0xFF);
        diagModule.setIndex(n2);
        byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n2, "TEXT") : DbdDatUtil.getText(n2, "TEXT");
        String string2 = byArray2 == null ? AppConfig.selectMenuTitleText : ByteConverter.decodeByLocale(byArray2);
        diagModule.setName(string2);
        diagModule.setCount(--n);
        int n3 = 0;
        while (n3 < n) {
            DataField dataField = new DataField();
            dataField.setLength(n3);
            int n4 = (byArray[14 + 4 * n3] & 0xFF) * 0x1000000 + (byArray[15 + 4 * n3] & 0xFF) * 65536 + (byArray[16 + 4 * n3] & 0xFF) * 256 + (byArray[17 + 4 * n3] & 0xFF);
            dataField.setOffset(n4);
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "TEXT") : DbdDatUtil.getText(n4, "TEXT");
            String string3 = byArray3 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray3);
            dataField.setName(string3);
            arrayList.add(dataField);
            ++n3;
        }
        diagModule.setSubItems(arrayList);
        return 1;
    }

    public static int parseDataStreamList(byte[] byArray, DiagModule diagModule) {
        ArrayList<DataField> arrayList = new ArrayList<DataField>();
        int n = (byArray[8] & 0xFF) * 256 + (byArray[9] & 0xFF);
        int n2 = (byArray[10] & 0xFF) * 0x1000000 + (byArray[11] & 0xFF) * 65536 + (byArray[12] & 0xFF) * 256 + (byArray[13] & 0xFF);
        diagModule.setIndex(n2);
        byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n2, "DSTREAM") : DbdDatUtil.getText(n2, "DSTREAM");
        String string2 = byArray2 == null ? AppConfig.selectMenuTitleText : ByteConverter.decodeByLocale(byArray2);
        diagModule.setName(string2);
        diagModule.setCount(--n);
        int n3 = 0;
        while (n3 < n) {
            DataField dataField = new DataField();
            dataField.setLength(n3);
            int n4 = (byArray[14 + 4 * n3] & 0xFF) * 0x1000000 + (byArray[15 + 4 * n3] & 0xFF) * 65536 + (byArray[16 + 4 * n3] & 0xFF) * 256 + (byArray[17 + 4 * n3] & 0xFF);
            dataField.setOffset(n4);
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "DSTREAM") : DbdDatUtil.getText(n4, "DSTREAM");
            String string3 = byArray3 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray3);
            dataField.setName(string3);
            arrayList.add(dataField);
            ++n3;
        }
        diagModule.setSubItems(arrayList);
        return 1;
    }

    public static int parseTwoStrings(byte[] byArray, ModelOption modelOption) {
        int n = 0;
        int n2 = (byArray[0] & 0xFF) * 256 + (byArray[1] & 0xFF);
        modelOption.setSize(5);
        byte[] byArray2 = new byte[n2];
        byte[] byArray3 = new byte[n2];
        int n4 = 0;
        int n5 = 4;
        while (byArray[n5] != 0) {
            byArray2[n4] = byArray[n5];
            ++n5;
            ++n4;
        }
        ++n5;
        modelOption.setName(ByteConverter.decodeByLocale(byArray2));
        while (byArray[n5] != 0) {
            byArray3[n] = byArray[n5];
            ++n5;
            ++n;
        }
        modelOption.setDescription(ByteConverter.decodeByLocale(byArray3));
        return 1;
    }

    public static int parseFunctionInfo(byte[] byArray, ScanProfile scanProfile) {
        ArrayList<Parameter> arrayList = new ArrayList<Parameter>();
        ArrayList<DataBlock> arrayList2 = new ArrayList<DataBlock>();
        ArrayList<ScanRange> arrayList3 = new ArrayList<ScanRange>();
        int n = byArray[4] & 0xFF;
        int n2 = byArray[5] & 0xFF;
        int n3 = byArray[6] & 0xFF;
        int n4 = (byArray[7] & 0xFF) * 0x1000000 + (byArray[8] & 0xFF) * 65536 + (byArray[9] & 0xFF) * 256 + (byArray[10] & 0xFF);
        scanProfile.setMode(n4);
        String string2;
        if (n4 == -1) {
            string2 = "";
        } else {
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "TEXT") : DbdDatUtil.getText(n4, "TEXT");
            string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        }
        scanProfile.setTitle(string2);
        scanProfile.setTimeout(n);
        int n5 = 0;
        while (n5 < n) {
            ScanRange scanRange = new ScanRange();
            scanRange.setFlags(n5);
            int n6 = (byArray[11 + 6 * n5] & 0xFF) * 0x1000000 + (byArray[12 + 6 * n5] & 0xFF) * 65536 + (byArray[13 + 6 * n5] & 0xFF) * 256 + (byArray[14 + 6 * n5] & 0xFF);
            scanRange.setBegin(n6);
            int n7 = byArray[15 + 6 * n5] & 0xFF;
            scanRange.setEnd(n7);
            n7 = byArray[16 + 6 * n5] & 0xFF;
            scanRange.setStep(n7);
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n6, "TEXT") : DbdDatUtil.getText(n6, "TEXT");
            String string3 = byArray3 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray3);
            scanRange.setName(string3);
            arrayList3.add(scanRange);
            ++n5;
        }
        scanProfile.setRanges(arrayList3);
        int n8 = 11 + 6 * n;
        scanProfile.setRetryCount(n2);
        int n9 = 0;
        while (n9 < n2) {
            Parameter parameter = new Parameter();
            parameter.setLevel(n9);
            int n10 = (byArray[n8 + 4 * n9] & 0xFF) * 0x1000000 + (byArray[n8 + 4 * n9 + 1] & 0xFF) * 65536 + (byArray[n8 + 4 * n9 + 2] & 0xFF) * 256 + (byArray[n8 + 4 * n9 + 3] & 0xFF);
            parameter.setIndex(n10);
            byte[] byArray4 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n10, "TEXT") : DbdDatUtil.getText(n10, "TEXT");
            String string4 = byArray4 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray4);
            parameter.setName(string4);
            arrayList.add(parameter);
            ++n9;
        }
        scanProfile.setParams(arrayList);
        int n11 = n8 + 4 * n2;
        scanProfile.setMaxSize(n3);
        int n12 = 0;
        while (n12 < n3) {
            DataBlock dataBlock = new DataBlock();
            ArrayList<String> arrayList4 = new ArrayList<String>();
            dataBlock.setTimeout(n12);
            int n13 = byArray[n11] & 0xFF;
            dataBlock.setPriority(n13);
            int n14 = byArray[++n11] & 0xFF;
            dataBlock.setRetries(n14);
            n11 = 1 + n11;
            // 1: first entry is a text id, 2: first entry is an inline string
            if (n13 == 1) {
                int n15 = (byArray[n11] & 0xFF) * 0x1000000 + (byArray[n11 + 1] & 0xFF) * 65536 + (byArray[n11 + 2] & 0xFF) * 256 + (byArray[n11 + 3] & 0xFF);
                dataBlock.setDelay(n15);
                byte[] byArray5 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n15, "TEXT") : DbdDatUtil.getText(n15, "TEXT");
                arrayList4.add(byArray5 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray5));
                n11 += 4;
            } else if (n13 == 2) {
                byte[] byArray6 = new byte[72];
                int n16 = 0;
                while (byArray[n11] != 0) {
                    byArray6[n16] = byArray[n11];
                    ++n11;
                    ++n16;
                }
                ++n11;
                arrayList4.add(ByteConverter.decodeByLocale(byArray6));
            }
            int n17 = 0;
            while (n17 < n14 - 1) {
                byte[] byArray7 = new byte[1024];
                int n18 = 0;
                while (byArray[n11] != 0) {
                    byArray7[n18] = byArray[n11];
                    ++n11;
                    ++n18;
                }
                ++n11;
                arrayList4.add(ByteConverter.decodeByLocale(byArray7));
                ++n17;
            }
            dataBlock.setNames(arrayList4);
            arrayList2.add(dataBlock);
            ++n12;
        }
        scanProfile.setGroups(arrayList2);
        return 1;
    }

    public static int parseAddressListAlt(byte[] byArray, ArrayList<String> arrayList) {
        ArrayList<byte[]> arrayList2 = new ArrayList<byte[]>();
        int n2 = (byArray[4] & 0xFF) * 256 + (byArray[5] & 0xFF);
        int n = 6;
        int n3 = 0;
        while (n3 < n2) {
            byte by = byArray[n];
            byte by2 = byArray[n + 1];
            byte by3 = byArray[n + 2];
            byte by4 = byArray[n + 3];
            int n5 = n + 4;
            byte by5 = byArray[n5];
            byte by6 = byArray[n5 + 1];
            byte by7 = byArray[n5 + 2];
            byte by8 = byArray[n5 + 3];
            n = n5 + 4;
            byte[] byArray2 = new byte[150];
            int n4 = 0;
            while (byArray[n] != 0) {
                byArray2[n4] = byArray[n];
                ++n;
                ++n4;
            }
            ++n;
            arrayList.add(ByteConverter.decodeByLocale(byArray2));
            ++n3;
        }
        return n2;
    }

    public static int parseTextPair(byte[] byArray, ModelOption modelOption) {
        byte by = byArray[0];
        byte by2 = byArray[1];
        byte by3 = byArray[4];
        modelOption.setSize(5);
        int n = (byArray[4] & 0xFF) * 0x1000000 + (byArray[5] & 0xFF) * 65536 + (byArray[6] & 0xFF) * 256 + (byArray[7] & 0xFF);
        byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n, "TEXT") : DbdDatUtil.getText(n, "TEXT");
        String string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        modelOption.setDescription(string2);
        n = (byArray[8] & 0xFF) * 0x1000000 + (byArray[9] & 0xFF) * 65536 + (byArray[10] & 0xFF) * 256 + (byArray[11] & 0xFF);
        byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n, "TEXT") : DbdDatUtil.getText(n, "TEXT");
        string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        modelOption.setName(string2);
        return 1;
    }

    public static int parseFunctionInfoAlt(byte[] byArray, ScanProfile scanProfile) {
        ArrayList<Parameter> arrayList = new ArrayList<Parameter>();
        ArrayList<DataBlock> arrayList2 = new ArrayList<DataBlock>();
        ArrayList<ScanRange> arrayList3 = new ArrayList<ScanRange>();
        int n = byArray[4] & 0xFF;
        int n2 = byArray[5] & 0xFF;
        int n3 = byArray[6] & 0xFF;
        int n4 = (byArray[7] & 0xFF) * 0x1000000 + (byArray[8] & 0xFF) * 65536 + (byArray[9] & 0xFF) * 256 + (byArray[10] & 0xFF);
        scanProfile.setMode(n4);
        String string2;
        if (n4 == -1) {
            string2 = "";
        } else {
            byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n4, "TEXT") : DbdDatUtil.getText(n4, "TEXT");
            string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        }
        scanProfile.setTitle(string2);
        scanProfile.setChecksum(byArray[11] & 0xFF);
        scanProfile.setTimeout(n);
        int n5 = 0;
        while (n5 < n) {
            ScanRange scanRange = new ScanRange();
            scanRange.setFlags(n5);
            int n6 = (byArray[12 + 6 * n5] & 0xFF) * 0x1000000 + (byArray[13 + 6 * n5] & 0xFF) * 65536 + (byArray[14 + 6 * n5] & 0xFF) * 256 + (byArray[15 + 6 * n5] & 0xFF);
            scanRange.setBegin(n6);
            int n7 = byArray[16 + 6 * n5] & 0xFF;
            scanRange.setEnd(n7);
            n7 = byArray[17 + 6 * n5] & 0xFF;
            scanRange.setStep(n7);
            byte[] byArray3 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n6, "TEXT") : DbdDatUtil.getText(n6, "TEXT");
            String string3 = byArray3 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray3);
            scanRange.setName(string3);
            arrayList3.add(scanRange);
            ++n5;
        }
        scanProfile.setRanges(arrayList3);
        int n8 = 12 + 6 * n;
        scanProfile.setRetryCount(n2);
        int n9 = 0;
        while (n9 < n2) {
            Parameter parameter = new Parameter();
            parameter.setLevel(n9);
            int n10 = (byArray[n8 + 4 * n9] & 0xFF) * 0x1000000 + (byArray[n8 + 4 * n9 + 1] & 0xFF) * 65536 + (byArray[n8 + 4 * n9 + 2] & 0xFF) * 256 + (byArray[n8 + 4 * n9 + 3] & 0xFF);
            parameter.setIndex(n10);
            byte[] byArray4 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n10, "TEXT") : DbdDatUtil.getText(n10, "TEXT");
            String string4 = byArray4 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray4);
            parameter.setName(string4);
            arrayList.add(parameter);
            ++n9;
        }
        scanProfile.setParams(arrayList);
        int n11 = n8 + 4 * n2;
        scanProfile.setMaxSize(n3);
        int n12 = 0;
        while (n12 < n3) {
            DataBlock dataBlock = new DataBlock();
            ArrayList<String> arrayList4 = new ArrayList<String>();
            dataBlock.setTimeout(n12);
            int n13 = byArray[n11] & 0xFF;
            dataBlock.setPriority(n13);
            int n14 = byArray[++n11] & 0xFF;
            dataBlock.setRetries(n14);
            n11 = 1 + n11;
            // 1: first entry is a text id, 2: first entry is an inline string
            if (n13 == 1) {
                int n15 = (byArray[n11] & 0xFF) * 0x1000000 + (byArray[n11 + 1] & 0xFF) * 65536 + (byArray[n11 + 2] & 0xFF) * 256 + (byArray[n11 + 3] & 0xFF);
                dataBlock.setDelay(n15);
                byte[] byArray5 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n15, "TEXT") : DbdDatUtil.getText(n15, "TEXT");
                arrayList4.add(byArray5 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray5));
                n11 += 4;
            } else if (n13 == 2) {
                byte[] byArray6 = new byte[byArray.length + 2];
                int n16 = 0;
                while (byArray[n11] != 0) {
                    byArray6[n16] = byArray[n11];
                    ++n11;
                    ++n16;
                }
                ++n11;
                arrayList4.add(ByteConverter.decodeByLocale(byArray6));
            }
            int n17 = 0;
            while (n17 < n14 - 1) {
                byte[] byArray7 = new byte[1024];
                int n18 = 0;
                while (byArray[n11] != 0) {
                    byArray7[n18] = byArray[n11];
                    ++n11;
                    ++n18;
                }
                ++n11;
                arrayList4.add(ByteConverter.decodeByLocale(byArray7));
                ++n17;
            }
            dataBlock.setNames(arrayList4);
            arrayList2.add(dataBlock);
            ++n12;
        }
        scanProfile.setGroups(arrayList2);
        return 1;
    }

    public static int parseTwoStringsOffset(byte[] byArray, ModelOption modelOption) {
        int n = 0;
        int n2 = (byArray[0] & 0xFF) * 256 + (byArray[1] & 0xFF);
        modelOption.setSize(byArray[4]);
        byte[] byArray2 = new byte[n2];
        byte[] byArray3 = new byte[n2];
        int n4 = 0;
        int n5 = 6;
        while (byArray[n5] != 0) {
            byArray2[n4] = byArray[n5];
            ++n5;
            ++n4;
        }
        ++n5;
        modelOption.setName(ByteConverter.decodeByLocale(byArray2));
        while (byArray[n5] != 0) {
            byArray3[n] = byArray[n5];
            ++n5;
            ++n;
        }
        modelOption.setDescription(ByteConverter.decodeByLocale(byArray3));
        return 1;
    }

    public static int parseTextPairShort(byte[] byArray, ModelOption modelOption) {
        byte by = byArray[0];
        byte by2 = byArray[1];
        modelOption.setSize(byArray[4]);
        int n = (byArray[6] & 0xFF) * 0x1000000 + (byArray[7] & 0xFF) * 65536 + (byArray[8] & 0xFF) * 256 + (byArray[9] & 0xFF);
        byte[] byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n, "TEXT") : DbdDatUtil.getText(n, "TEXT");
        String string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        modelOption.setDescription(string2);
        n = (byArray[10] & 0xFF) * 0x1000000 + (byArray[11] & 0xFF) * 65536 + (byArray[12] & 0xFF) * 256 + (byArray[13] & 0xFF);
        byArray2 = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(n, "TEXT") : DbdDatUtil.getText(n, "TEXT");
        string2 = byArray2 == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(byArray2);
        modelOption.setName(string2);
        return 1;
    }

    public static String parseString(byte[] byArray) {
        int n = 0;
        byte[] byArray2 = new byte[(byArray[0] & 0xFF) * 256 + (byArray[1] & 0xFF)];
        byte by = byArray[6];
        int n4 = 7;
        while (byArray[n4] != 0) {
            byArray2[n] = byArray[n4];
            ++n4;
            ++n;
        }
        return ByteConverter.decodeByLocale(byArray2);
    }
}
