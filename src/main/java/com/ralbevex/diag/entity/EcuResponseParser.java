/*
 * Turns raw diagnostic response frames into entity objects, and opens the text database that those
 * frames refer to. Each parser reads big-endian counts and 4-byte text ids at fixed offsets, then
 * reads NUL-terminated strings. It resolves each id to text through ActivityState.searchIdJni when
 * AppConfig.vehicleVisible is false, or through DbdDatUtil when it is true. openDatabase keeps the
 * current database name in ActivityState.searchIdJni.dbdName, which is shared state. Ids that
 * cannot be resolved fall back to AppConfig.noFindText (or selectMenuTitleText for menu titles),
 * so a frame still yields a full set of entries. Apart from parseString and the list parsers that
 * return their entry count, every method returns 1.
 */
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

    /**
     * Reads a NUL-terminated database name starting at byte 4 and opens it. The method picks the
     * backend from AppConfig.vehicleVisible and from whether a name was already stored in
     * ActivityState.searchIdJni.dbdName.
     */
    public static int openDatabase(byte[] packet) {
        int nameLen = 0;
        byte lenHigh = packet[0];
        byte lenLow = packet[1];
        byte[] nameBytes = new byte[100];
        int pos = 4;
        // The name is copied byte by byte until the first zero, so the frame must contain a
        // terminator after byte 4. The name goes into a fixed 100-byte buffer.
        while (packet[pos] != 0) {
            nameBytes[nameLen] = packet[pos];
            ++pos;
            ++nameLen;
        }
        // First open with the native backend (vehicleVisible false): store the name and open it,
        // with no close. When a name is already stored, the native backend is closed before the
        // new name is opened, so only one native database is open at a time.
        if (ActivityState.searchIdJni.dbdName == null) {
            ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(nameBytes);
            if (!AppConfig.vehicleVisible) {
                ActivityState.searchIdJni.dbdOpen(ActivityState.searchIdJni.dbdName);
                return 1;
            }
        } else if (!AppConfig.vehicleVisible) {
            // The name is overwritten before dbdClose, so the close runs with the new name already
            // recorded in dbdName.
            ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(nameBytes);
            ActivityState.searchIdJni.dbdClose();
            ActivityState.searchIdJni.dbdOpen(ActivityState.searchIdJni.dbdName);
            return 1;
        }
        // Reached only when AppConfig.vehicleVisible is true, whether or not a name was stored
        // before; the DbdDatUtil path needs no explicit close here.
        ActivityState.searchIdJni.dbdName = ByteConverter.decodeByLocale(nameBytes);
        DbdDatUtil.open(ActivityState.searchIdJni.dbdName);
        return 1;
    }

    /**
     * Fills entryList with one DataRecord per trouble code. The count is a 12-bit value made from
     * the low nibble of byte 4 plus byte 5. Records are 8 bytes each from byte 6: a 4-byte code
     * id, then a 4-byte status id.
     */
    public static int parseTroubleCodes(byte[] packet, EntryList entryList) {
        DataRecord dataRecord;
        ArrayList<DataRecord> records = new ArrayList<DataRecord>();
        int countHigh = packet[4] & 0xF;
        // Example: packet[4]=0x12 and packet[5]=0x05 give countHigh 2, so count = 5 + 2*256 = 517;
        // the 0x10 high nibble of the same byte selects the TCODE_EX table below.
        int count = (packet[5] & 0xFF) + countHigh * 256;
        entryList.setCount(count);
        // the high nibble of byte 4 selects the trouble code table
        String table = (packet[4] & 0xF0) == 16 ? "TCODE_EX" : ((packet[4] & 0xF0) == 32 ? "TCODE_X" : "TCODE");
        int i = 0;
        while (i < count) {
            dataRecord = new DataRecord();
            dataRecord.setPosition(i);
            // The id is built big-endian in int arithmetic, so it can wrap negative. For record
            // i=1 the bytes are 14..17; bytes 00 01 02 03 give 0x00010203 = 66051.
            int codeId = (packet[6 + 8 * i] & 0xFF) * 0x1000000 + (packet[7 + 8 * i] & 0xFF) * 65536 + (packet[8 + 8 * i] & 0xFF) * 256 + (packet[9 + 8 * i] & 0xFF);
            dataRecord.setType(codeId);
            // The returned blob holds two NUL-terminated strings: the code name, then the text
            // stored in the unit field. A null result means the id is not in the table.
            byte[] codeText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(codeId, table) : DbdDatUtil.getText(codeId, table);
            String status = "";
            if (codeText != null) {
                int textPos = 0;
                byte[] nameBytes = new byte[32];
                int nameLen = 0;
                // The name is copied into a 32-byte buffer up to its terminator; textPos tracks
                // the same length so the unit scan can start right after it.
                while (codeText[nameLen] != 0) {
                    nameBytes[nameLen] = codeText[nameLen];
                    ++nameLen;
                    ++textPos;
                }
                // Steps over the name's terminator so textPos points at the first byte of the
                // second string.
                ++textPos;
                dataRecord.setName(ByteConverter.decodeByLocale(nameBytes));
                byte[] unitBytes = new byte[1024];
                int unitLen = 0;
                while (codeText[textPos] != 0) {
                    unitBytes[unitLen] = codeText[textPos];
                    ++textPos;
                    ++unitLen;
                }
                dataRecord.setUnit(ByteConverter.decodeByLocale(unitBytes));
                // The status id sits in the second half of the 8-byte record, for example bytes
                // 10..13 when i=0. It is read only when the code text was found.
                int statusId = (packet[10 + 8 * i] & 0xFF) * 0x1000000 + (packet[11 + 8 * i] & 0xFF) * 65536 + (packet[12 + 8 * i] & 0xFF) * 256 + (packet[13 + 8 * i] & 0xFF);
                dataRecord.setLength(statusId);
                // Four 0xFF bytes wrap to -1 in int arithmetic (255*0x1000000 overflows). This
                // sentinel means no status, so no lookup is made and the value stays empty.
                if (statusId == -1) {
                    status = "";
                } else {
                    byte[] statusText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(statusId, "TCODES") : DbdDatUtil.getText(statusId, "TCODES");
                    // Status text comes from the TCODES table; a missing id shows
                    // AppConfig.noFindText instead of leaving the value blank.
                    status = statusText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(statusText);
                }
            } else {
                // Unknown code: the id, combined with the fixed XOR mask, is appended to the
                // diagnostic log file so missing ids can be collected.
                FileUtil.writeLog("NotFindID" + Integer.toString(codeId ^ 0x55555555) + ",", AppConfig.diagErrorText);
                // The fallback name is built from the low 16 bits of the code id. For example
                // 0x00012345 gives the bytes 0x23, 0x45 to ByteConverter.toHex. The record's
                // length field is not set on this path.
                dataRecord.setName(ByteConverter.toHex(new byte[]{(byte)(codeId >> 8 & 0xFF), (byte)(codeId & 0xFF)}));
                dataRecord.setUnit(AppConfig.noFindText);
            }
            // The value is an empty string when the code was not found or the status id was -1.
            dataRecord.setValue(status);
            records.add(dataRecord);
            ++i;
        }
        entryList.setEntries(records);
        return 1;
    }

    /**
     * Decodes a data-stream page. Byte 4 is the label count and bytes 6..9 are the title id. The
     * label ids follow from byte 10, four bytes each. A 2-byte item count follows them, then
     * items, each a 4-byte stream id plus a NUL-terminated value string.
     */
    public static int parseDataStreams(byte[] packet, DiagReport diagReport) {
        ArrayList<StatusInfo> labels = new ArrayList<StatusInfo>();
        ArrayList<TestItem> items = new ArrayList<TestItem>();
        int labelCount = packet[4] & 0xFF;
        // The item count sits right after the label ids. With labelCount 2, the labels use bytes
        // 10..17, the count is bytes 18..19 and items start at 20.
        int dataCount = (packet[10 + 4 * labelCount] & 0xFF) * 256 + (packet[11 + 4 * labelCount] & 0xFF);
        int pos = 12 + 4 * labelCount;
        int titleId = (packet[6] & 0xFF) * 0x1000000 + (packet[7] & 0xFF) * 65536 + (packet[8] & 0xFF) * 256 + (packet[9] & 0xFF);
        diagReport.setTitleId(titleId);
        String title;
        // An all-0xFF title id (-1) means the page has no title, so the title is left empty and no
        // lookup is made.
        if (titleId == -1) {
            title = "";
        } else {
            byte[] titleText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(titleId, "TEXT") : DbdDatUtil.getText(titleId, "TEXT");
            title = titleText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(titleText);
        }
        diagReport.setTitle(title);
        diagReport.setLabelCount(labelCount);
        int labelIndex = 0;
        while (labelIndex < labelCount) {
            StatusInfo statusInfo = new StatusInfo();
            // Each label records its position in the frame; the resolved text id is stored as its
            // status.
            statusInfo.setMode(labelIndex);
            // Label ids are read at fixed 4-byte strides from byte 10, so labelCount alone fixes
            // their positions.
            int labelId = (packet[10 + 4 * labelIndex] & 0xFF) * 0x1000000 + (packet[11 + 4 * labelIndex] & 0xFF) * 65536 + (packet[12 + 4 * labelIndex] & 0xFF) * 256 + (packet[13 + 4 * labelIndex] & 0xFF);
            statusInfo.setStatus(labelId);
            byte[] labelText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(labelId, "TEXT") : DbdDatUtil.getText(labelId, "TEXT");
            statusInfo.setText(labelText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(labelText));
            labels.add(statusInfo);
            ++labelIndex;
        }
        diagReport.setItems(labels);
        diagReport.setDataCount(dataCount);
        int itemIndex = 0;
        // Items are variable length because each carries an inline value string, so pos must
        // advance through every item in order.
        while (itemIndex < dataCount) {
            String unit;
            TestItem testItem = new TestItem();
            testItem.setStatus(itemIndex);
            int streamId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
            testItem.setIndex(streamId);
            // pos moves past the id before the value string is scanned below; the lookup in
            // between does not touch pos.
            pos += 4;
            byte[] streamText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(streamId, "DSTREAM") : DbdDatUtil.getText(streamId, "DSTREAM");
            if (streamText != null) {
                int entryPos = 0;
                byte[] titleBytes = new byte[512];
                int titleLen = 0;
                // The DSTREAM blob holds the title, a NUL, then the unit, each copied into fixed
                // 512- and 128-byte buffers.
                while (streamText[titleLen] != 0) {
                    titleBytes[titleLen] = streamText[titleLen];
                    ++titleLen;
                    ++entryPos;
                }
                ++entryPos;
                testItem.setTitle(ByteConverter.decodeByLocale(titleBytes));
                byte[] unitBytes = new byte[128];
                int unitLen = 0;
                while (streamText[entryPos] != 0) {
                    unitBytes[unitLen] = streamText[entryPos];
                    ++entryPos;
                    ++unitLen;
                }
                unit = ByteConverter.decodeByLocale(unitBytes);
            } else {
                testItem.setTitle(AppConfig.noFindText);
                // Unresolved streams still get an entry, with a placeholder title and an empty
                // unit, so item indexes stay in step with the frame.
                unit = "";
            }
            testItem.setUnit(unit);
            // The measured value is carried inline in the frame, not looked up; it is read up to
            // its terminator into a 150-byte buffer.
            byte[] valueBytes = new byte[150];
            int valueLen = 0;
            while (packet[pos] != 0) {
                valueBytes[valueLen] = packet[pos];
                ++pos;
                ++valueLen;
            }
            // Skips the value's terminator so pos lands on the next item's stream id.
            ++pos;
            testItem.setValue(ByteConverter.decodeByLocale(valueBytes));
            items.add(testItem);
            ++itemIndex;
        }
        diagReport.setGroups(items);
        return 1;
    }

    /**
     * Decodes a list of stream values. Bytes 4..5 are the count, and from byte 6 each entry is a
     * 4-byte stream id plus a NUL-terminated value. The resolved title goes to the label, the unit
     * to the description and the inline value to the unit field.
     */
    public static int parseDataStreamItems(byte[] packet, DiagSection diagSection) {
        ArrayList<ItemDetail> details = new ArrayList<ItemDetail>();
        int count = (packet[4] & 0xFF) * 256 + (packet[5] & 0xFF);
        diagSection.setNumber(count);
        int pos = 6;
        int i = 0;
        while (i < count) {
            String unit;
            ItemDetail itemDetail = new ItemDetail();
            // The entry index is stored in precision and the raw stream id in minValue; later code
            // that reads these fields back depends on this mapping.
            itemDetail.setPrecision(i);
            int streamId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
            itemDetail.setMinValue(streamId);
            byte[] streamText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(streamId, "DSTREAM") : DbdDatUtil.getText(streamId, "DSTREAM");
            if (streamText != null) {
                int entryPos = 0;
                byte[] titleBytes = new byte[512];
                int titleLen = 0;
                while (streamText[titleLen] != 0) {
                    titleBytes[titleLen] = streamText[titleLen];
                    ++titleLen;
                    ++entryPos;
                }
                ++entryPos;
                itemDetail.setLabel(ByteConverter.decodeByLocale(titleBytes));
                byte[] unitBytes = new byte[128];
                int unitLen = 0;
                while (streamText[entryPos] != 0) {
                    unitBytes[unitLen] = streamText[entryPos];
                    ++entryPos;
                    ++unitLen;
                }
                unit = ByteConverter.decodeByLocale(unitBytes);
            } else {
                itemDetail.setLabel(AppConfig.noFindText);
                unit = "";
            }
            itemDetail.setDescription(unit);
            // Unlike parseDataStreams, pos skips the id only after the lookup; this works because
            // the lookup reads streamId, not pos.
            pos += 4;
            byte[] valueBytes = new byte[150];
            int valueLen = 0;
            while (packet[pos] != 0) {
                valueBytes[valueLen] = packet[pos];
                ++pos;
                ++valueLen;
            }
            ++pos;
            // The inline value string is stored through setUnit, while the looked-up unit text
            // went to setDescription above.
            itemDetail.setUnit(ByteConverter.decodeByLocale(valueBytes));
            details.add(itemDetail);
            ++i;
        }
        diagSection.setEntries(details);
        return 1;
    }

    /**
     * Appends each entry's inline string to strings and returns the entry count. Bytes 4..5 hold
     * the count, and each entry from byte 6 is a 4-byte id plus a NUL-terminated text.
     */
    public static int parseStringList(byte[] packet, ArrayList<String> strings) {
        ArrayList<byte[]> unusedBuffers = new ArrayList<byte[]>();
        int count = (packet[4] & 0xFF) * 256 + (packet[5] & 0xFF);
        int pos = 6;
        int i = 0;
        while (i < count) {
            // The id bytes are read into locals but never resolved; only the pos advance past them
            // matters for parsing.
            byte idByte0 = packet[pos];
            byte idByte1 = packet[pos + 1];
            byte idByte2 = packet[pos + 2];
            byte idByte3 = packet[pos + 3];
            pos += 4;
            byte[] textBytes = new byte[150];
            int textLen = 0;
            while (packet[pos] != 0) {
                textBytes[textLen] = packet[pos];
                ++pos;
                ++textLen;
            }
            ++pos;
            strings.add(ByteConverter.decodeByLocale(textBytes));
            ++i;
        }
        // The returned count is the one declared in the frame, which equals the number of strings
        // appended by this call.
        return count;
    }

    /**
     * Uses the same layout as parseDataStreams but skips the title and labels. It fills three
     * parallel lists, so index i of titles, values and units all describe the same stream, and it
     * returns the stream count.
     */
    public static int parseDataStreamStrings(byte[] packet, ArrayList<String> titles, ArrayList<String> values, ArrayList<String> units) {
        int labelIdsSize = (packet[4] & 0xFF) * 4;
        // Byte 4 gives the label count; each label id takes 4 bytes, so the count is read at 10 +
        // 4*labels. For example, 3 labels put it at bytes 22..23.
        int count = (packet[10 + labelIdsSize] & 0xFF) * 256 + (packet[11 + labelIdsSize] & 0xFF);
        int pos = 12 + labelIdsSize;
        int i = 0;
        while (i < count) {
            byte[] valueBytes;
            int streamId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
            pos += 4;
            byte[] streamText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(streamId, "DSTREAM") : DbdDatUtil.getText(streamId, "DSTREAM");
            if (streamText != null) {
                int entryPos = 0;
                byte[] titleBytes = new byte[512];
                int titleLen = 0;
                while (streamText[titleLen] != 0) {
                    titleBytes[titleLen] = streamText[titleLen];
                    ++titleLen;
                    ++entryPos;
                }
                ++entryPos;
                titles.add(ByteConverter.decodeByLocale(titleBytes));
                byte[] unitBytes = new byte[128];
                int unitLen = 0;
                while (streamText[entryPos] != 0) {
                    unitBytes[unitLen] = streamText[entryPos];
                    ++entryPos;
                    ++unitLen;
                }
                units.add(ByteConverter.decodeByLocale(unitBytes));
            } else {
                titles.add(AppConfig.noFindText);
                // Both lists get an entry even on a failed lookup, so titles, units and values
                // keep the same length.
                units.add("");
            }
            valueBytes = new byte[150];
            int valueLen = 0;
            while (packet[pos] != 0) {
                valueBytes[valueLen] = packet[pos];
                ++pos;
                ++valueLen;
            }
            ++pos;
            values.add(ByteConverter.decodeByLocale(valueBytes));
            ++i;
        }
        return count;
    }

    /**
     * Like parseDataStreamItems, but each entry carries a second 4-byte id after the stream id,
     * and that id selects the unit text. Entries are therefore 8 bytes plus the inline value
     * string.
     */
    public static int parseDataStreamItemsWithUnit(byte[] packet, DiagSection diagSection) {
        ArrayList<ItemDetail> details = new ArrayList<ItemDetail>();
        int count = (packet[4] & 0xFF) * 256 + (packet[5] & 0xFF);
        diagSection.setNumber(count);
        int pos = 6;
        int i = 0;
        while (i < count) {
            String unit;
            ItemDetail itemDetail = new ItemDetail();
            itemDetail.setPrecision(i);
            int streamId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
            itemDetail.setMinValue(streamId);
            int unitIdPos = pos + 4;
            int unitId = (packet[unitIdPos] & 0xFF) * 0x1000000 + (packet[unitIdPos + 1] & 0xFF) * 65536 + (packet[unitIdPos + 2] & 0xFF) * 256 + (packet[unitIdPos + 3] & 0xFF);
            itemDetail.setUnitId(unitId);
            // pos is moved past both ids before the lookup, so the value scan below starts right
            // after the unit id.
            pos = unitIdPos + 4;
            byte[] streamText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(streamId, "DSTREAM") : DbdDatUtil.getText(streamId, "DSTREAM");
            if (streamText != null) {
                int entryPos = 0;
                byte[] titleBytes = new byte[512];
                int titleLen = 0;
                // Only the title is taken from the DSTREAM blob; any unit text inside it is
                // ignored in favour of the separate DSTREAMU lookup.
                while (streamText[titleLen] != 0) {
                    titleBytes[titleLen] = streamText[titleLen];
                    ++titleLen;
                    ++entryPos;
                }
                itemDetail.setLabel(ByteConverter.decodeByLocale(titleBytes));
                // The unit id is looked up only when the stream id itself resolved; otherwise the
                // unit stays empty even though the id was stored.
                byte[] unitText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(unitId, "DSTREAMU") : DbdDatUtil.getText(unitId, "DSTREAMU");
                unit = ByteConverter.decodeByLocale(unitText);
            } else {
                itemDetail.setLabel(AppConfig.noFindText);
                unit = "";
            }
            itemDetail.setDescription(unit);
            byte[] valueBytes = new byte[150];
            int valueLen = 0;
            while (packet[pos] != 0) {
                valueBytes[valueLen] = packet[pos];
                ++pos;
                ++valueLen;
            }
            ++pos;
            itemDetail.setUnit(ByteConverter.decodeByLocale(valueBytes));
            details.add(itemDetail);
            ++i;
        }
        diagSection.setEntries(details);
        return 1;
    }

    /**
     * Builds a selectable list of streams plus a selection bitmask. Bytes 4..5 are stored as the
     * bit count, bytes 6..7 give the item count, and stream ids follow from byte 8 at 4-byte
     * strides with no inline strings.
     */
    public static int parseAddressList(byte[] packet, StreamSelectData streamSelectData) {
        ArrayList<DataItem> items = new ArrayList<DataItem>();
        streamSelectData.setBitCount((packet[4] & 0xFF) * 256 + (packet[5] & 0xFF));
        int count = (packet[6] & 0xFF) * 256 + (packet[7] & 0xFF);
        streamSelectData.setBitCountValue(count);
        int i = 0;
        while (i < count) {
            DataItem dataItem = new DataItem();
            dataItem.setValue(i);
            // For item i the id sits at bytes 8+4i..11+4i; item 2, for example, uses bytes 16..19.
            int streamId = (packet[8 + 4 * i] & 0xFF) * 0x1000000 + (packet[9 + 4 * i] & 0xFF) * 65536 + (packet[10 + 4 * i] & 0xFF) * 256 + (packet[11 + 4 * i] & 0xFF);
            dataItem.setIndex(streamId);
            byte[] streamText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(streamId, "DSTREAM") : DbdDatUtil.getText(streamId, "DSTREAM");
            String label;
            if (streamText != null) {
                byte[] labelBytes = new byte[512];
                int labelLen = 0;
                // Only the first NUL-terminated string of the DSTREAM blob (the title) is used as
                // the label.
                while (streamText[labelLen] != 0) {
                    labelBytes[labelLen] = streamText[labelLen];
                    ++labelLen;
                }
                label = ByteConverter.decodeByLocale(labelBytes);
            } else {
                // Missing ids are logged the same way as in parseTroubleCodes before the
                // placeholder label is used.
                FileUtil.writeLog("NotFindID" + Integer.toString(streamId ^ 0x55555555) + ",", AppConfig.diagErrorText);
                label = AppConfig.noFindText;
            }
            dataItem.setLabel(label);
            items.add(dataItem);
            ++i;
        }
        streamSelectData.setItems(items);
        // one mask bit per item, rounded up to whole bytes
        int maskLength = count / 8 + (count % 8 == 0 ? 0 : 1);
        byte[] mask = new byte[maskLength];
        int maskIndex = 0;
        while (maskIndex < maskLength) {
            // Every mask byte starts at zero, so no item begins selected.
            mask[maskIndex] = 0;
            ++maskIndex;
        }
        streamSelectData.setMaskLength(maskLength);
        streamSelectData.setMask(mask);
        return 1;
    }

    /**
     * Reads two consecutive NUL-terminated strings from byte 4 into name and code, and takes the
     * size from byte 3. Both buffers are sized from the frame length in bytes 0..1.
     */
    public static int parseStringPair(byte[] packet, ModelInfo modelInfo) {
        int codeLen = 0;
        int packetLen = (packet[0] & 0xFF) * 256 + (packet[1] & 0xFF);
        // packet[3] is a signed byte, so values of 0x80 and above reach setSize as negative
        // numbers.
        modelInfo.setSize(packet[3]);
        byte[] nameBytes = new byte[packetLen];
        byte[] codeBytes = new byte[packetLen];
        int nameLen = 0;
        int pos = 4;
        while (packet[pos] != 0) {
            nameBytes[nameLen] = packet[pos];
            ++pos;
            ++nameLen;
        }
        // Skips the first terminator so the second string starts right after it.
        ++pos;
        modelInfo.setName(ByteConverter.decodeByLocale(nameBytes));
        while (packet[pos] != 0) {
            codeBytes[codeLen] = packet[pos];
            ++pos;
            ++codeLen;
        }
        modelInfo.setCode(ByteConverter.decodeByLocale(codeBytes));
        return 1;
    }

    /**
     * Builds a menu from TEXT ids. Bytes 8..9 hold a count and bytes 10..13 the title id. Item ids
     * follow from byte 14 at 4-byte strides.
     */
    public static int parseTextList(byte[] packet, DiagModule diagModule) {
        ArrayList<DataField> fields = new ArrayList<DataField>();
        int count = (packet[8] & 0xFF) * 256 + (packet[9] & 0xFF);
        int titleId = (packet[10] & 0xFF) * 0x1000000 + (packet[11] & 0xFF) * 65536 + (packet[12] & 0xFF) * 256 + (packet[13] & 0xFF);
        diagModule.setIndex(titleId);
        byte[] titleText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(titleId, "TEXT") : DbdDatUtil.getText(titleId, "TEXT");
        // A missing title uses AppConfig.selectMenuTitleText rather than the noFindText
        // placeholder used for items.
        String title = titleText == null ? AppConfig.selectMenuTitleText : ByteConverter.decodeByLocale(titleText);
        diagModule.setName(title);
        // The count is decremented before it is stored and looped on. A frame count of 4 yields 3
        // items at bytes 14, 18 and 22, and a count of 0 stores -1 and reads nothing.
        diagModule.setCount(--count);
        int i = 0;
        while (i < count) {
            DataField dataField = new DataField();
            // The item's position goes into length and its text id into offset.
            dataField.setLength(i);
            int itemId = (packet[14 + 4 * i] & 0xFF) * 0x1000000 + (packet[15 + 4 * i] & 0xFF) * 65536 + (packet[16 + 4 * i] & 0xFF) * 256 + (packet[17 + 4 * i] & 0xFF);
            dataField.setOffset(itemId);
            byte[] itemText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(itemId, "TEXT") : DbdDatUtil.getText(itemId, "TEXT");
            String itemName = itemText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(itemText);
            dataField.setName(itemName);
            fields.add(dataField);
            ++i;
        }
        diagModule.setSubItems(fields);
        return 1;
    }

    /**
     * Same layout and count handling as parseTextList, except the title and items resolve against
     * the DSTREAM table.
     */
    public static int parseDataStreamList(byte[] packet, DiagModule diagModule) {
        ArrayList<DataField> fields = new ArrayList<DataField>();
        int count = (packet[8] & 0xFF) * 256 + (packet[9] & 0xFF);
        int titleId = (packet[10] & 0xFF) * 0x1000000 + (packet[11] & 0xFF) * 65536 + (packet[12] & 0xFF) * 256 + (packet[13] & 0xFF);
        diagModule.setIndex(titleId);
        byte[] titleText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(titleId, "DSTREAM") : DbdDatUtil.getText(titleId, "DSTREAM");
        String title = titleText == null ? AppConfig.selectMenuTitleText : ByteConverter.decodeByLocale(titleText);
        diagModule.setName(title);
        diagModule.setCount(--count);
        int i = 0;
        while (i < count) {
            DataField dataField = new DataField();
            dataField.setLength(i);
            int itemId = (packet[14 + 4 * i] & 0xFF) * 0x1000000 + (packet[15 + 4 * i] & 0xFF) * 65536 + (packet[16 + 4 * i] & 0xFF) * 256 + (packet[17 + 4 * i] & 0xFF);
            dataField.setOffset(itemId);
            byte[] itemText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(itemId, "DSTREAM") : DbdDatUtil.getText(itemId, "DSTREAM");
            String itemName = itemText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(itemText);
            dataField.setName(itemName);
            fields.add(dataField);
            ++i;
        }
        diagModule.setSubItems(fields);
        return 1;
    }

    /**
     * Reads two NUL-terminated strings from byte 4 into name and description. The size is fixed at
     * 5 rather than read from the frame.
     */
    public static int parseTwoStrings(byte[] packet, ModelOption modelOption) {
        int descLen = 0;
        int packetLen = (packet[0] & 0xFF) * 256 + (packet[1] & 0xFF);
        modelOption.setSize(5);
        byte[] nameBytes = new byte[packetLen];
        byte[] descBytes = new byte[packetLen];
        int nameLen = 0;
        int pos = 4;
        while (packet[pos] != 0) {
            nameBytes[nameLen] = packet[pos];
            ++pos;
            ++nameLen;
        }
        ++pos;
        modelOption.setName(ByteConverter.decodeByLocale(nameBytes));
        while (packet[pos] != 0) {
            descBytes[descLen] = packet[pos];
            ++pos;
            ++descLen;
        }
        modelOption.setDescription(ByteConverter.decodeByLocale(descBytes));
        return 1;
    }

    /**
     * Decodes a function description: counts for ranges (byte 4), parameters (byte 5) and groups
     * (byte 6), and a title id at 7..10. Then come 6-byte range records, 4-byte parameter ids and
     * variable-length groups, each section starting where the previous one ends.
     */
    public static int parseFunctionInfo(byte[] packet, ScanProfile scanProfile) {
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        ArrayList<DataBlock> groups = new ArrayList<DataBlock>();
        ArrayList<ScanRange> ranges = new ArrayList<ScanRange>();
        int rangeCount = packet[4] & 0xFF;
        int paramCount = packet[5] & 0xFF;
        int groupCount = packet[6] & 0xFF;
        int titleId = (packet[7] & 0xFF) * 0x1000000 + (packet[8] & 0xFF) * 65536 + (packet[9] & 0xFF) * 256 + (packet[10] & 0xFF);
        scanProfile.setMode(titleId);
        String title;
        // As elsewhere, an all-0xFF title id (-1) means no title.
        if (titleId == -1) {
            title = "";
        } else {
            byte[] titleText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(titleId, "TEXT") : DbdDatUtil.getText(titleId, "TEXT");
            title = titleText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(titleText);
        }
        scanProfile.setTitle(title);
        // The range count is stored in timeout, the parameter count in retryCount and the group
        // count in maxSize, so callers read the counts back from these fields.
        scanProfile.setTimeout(rangeCount);
        int rangeIndex = 0;
        while (rangeIndex < rangeCount) {
            ScanRange scanRange = new ScanRange();
            scanRange.setFlags(rangeIndex);
            // Each range record has a 4-byte name id, then two single bytes stored as end and
            // step. Range 1, for example, spans bytes 17..22.
            int rangeNameId = (packet[11 + 6 * rangeIndex] & 0xFF) * 0x1000000 + (packet[12 + 6 * rangeIndex] & 0xFF) * 65536 + (packet[13 + 6 * rangeIndex] & 0xFF) * 256 + (packet[14 + 6 * rangeIndex] & 0xFF);
            scanRange.setBegin(rangeNameId);
            int rangeByte = packet[15 + 6 * rangeIndex] & 0xFF;
            scanRange.setEnd(rangeByte);
            rangeByte = packet[16 + 6 * rangeIndex] & 0xFF;
            scanRange.setStep(rangeByte);
            byte[] rangeText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(rangeNameId, "TEXT") : DbdDatUtil.getText(rangeNameId, "TEXT");
            String rangeName = rangeText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(rangeText);
            scanRange.setName(rangeName);
            ranges.add(scanRange);
            ++rangeIndex;
        }
        scanProfile.setRanges(ranges);
        // Parameters start right after the ranges. With 2 ranges, paramBase is 11 + 12 = 23, and 3
        // parameters then end at byte 34, so groups start at 35.
        int paramBase = 11 + 6 * rangeCount;
        scanProfile.setRetryCount(paramCount);
        int paramIndex = 0;
        while (paramIndex < paramCount) {
            Parameter parameter = new Parameter();
            parameter.setLevel(paramIndex);
            int paramNameId = (packet[paramBase + 4 * paramIndex] & 0xFF) * 0x1000000 + (packet[paramBase + 4 * paramIndex + 1] & 0xFF) * 65536 + (packet[paramBase + 4 * paramIndex + 2] & 0xFF) * 256 + (packet[paramBase + 4 * paramIndex + 3] & 0xFF);
            parameter.setIndex(paramNameId);
            byte[] paramText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(paramNameId, "TEXT") : DbdDatUtil.getText(paramNameId, "TEXT");
            String paramName = paramText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(paramText);
            parameter.setName(paramName);
            params.add(parameter);
            ++paramIndex;
        }
        scanProfile.setParams(params);
        int pos = paramBase + 4 * paramCount;
        scanProfile.setMaxSize(groupCount);
        int groupIndex = 0;
        while (groupIndex < groupCount) {
            DataBlock dataBlock = new DataBlock();
            ArrayList<String> names = new ArrayList<String>();
            dataBlock.setTimeout(groupIndex);
            // Each group begins with a type byte and an entry-count byte; pos is advanced past
            // both before the first entry.
            int firstEntryType = packet[pos] & 0xFF;
            dataBlock.setPriority(firstEntryType);
            int entryCount = packet[++pos] & 0xFF;
            dataBlock.setRetries(entryCount);
            pos = 1 + pos;
            // 1: first entry is a text id, 2: first entry is an inline string
            if (firstEntryType == 1) {
                int firstTextId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
                dataBlock.setDelay(firstTextId);
                byte[] firstText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(firstTextId, "TEXT") : DbdDatUtil.getText(firstTextId, "TEXT");
                names.add(firstText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(firstText));
                // A text-id first entry uses exactly 4 bytes, so pos jumps over it.
                pos += 4;
            } else if (firstEntryType == 2) {
                // An inline first entry is copied into a 72-byte buffer and its terminator
                // skipped.
                byte[] firstBytes = new byte[72];
                int firstLen = 0;
                while (packet[pos] != 0) {
                    firstBytes[firstLen] = packet[pos];
                    ++pos;
                    ++firstLen;
                }
                ++pos;
                names.add(ByteConverter.decodeByLocale(firstBytes));
            }
            int entryIndex = 0;
            // The entry count includes the first entry, so entryCount - 1 further inline strings
            // follow. With a type other than 1 or 2 no first name is added, yet entryCount - 1
            // strings are still read.
            while (entryIndex < entryCount - 1) {
                byte[] entryBytes = new byte[1024];
                int entryLen = 0;
                while (packet[pos] != 0) {
                    entryBytes[entryLen] = packet[pos];
                    ++pos;
                    ++entryLen;
                }
                ++pos;
                names.add(ByteConverter.decodeByLocale(entryBytes));
                ++entryIndex;
            }
            dataBlock.setNames(names);
            groups.add(dataBlock);
            ++groupIndex;
        }
        scanProfile.setGroups(groups);
        return 1;
    }

    /**
     * Same as parseStringList, except each entry has two 4-byte fields before its text, so pos
     * advances 8 bytes per entry before the string scan.
     */
    public static int parseAddressListAlt(byte[] packet, ArrayList<String> strings) {
        ArrayList<byte[]> unusedBuffers = new ArrayList<byte[]>();
        int count = (packet[4] & 0xFF) * 256 + (packet[5] & 0xFF);
        int pos = 6;
        int i = 0;
        while (i < count) {
            byte idByte0 = packet[pos];
            byte idByte1 = packet[pos + 1];
            byte idByte2 = packet[pos + 2];
            byte idByte3 = packet[pos + 3];
            int extraPos = pos + 4;
            byte extraByte0 = packet[extraPos];
            byte extraByte1 = packet[extraPos + 1];
            byte extraByte2 = packet[extraPos + 2];
            byte extraByte3 = packet[extraPos + 3];
            pos = extraPos + 4;
            byte[] textBytes = new byte[150];
            int textLen = 0;
            while (packet[pos] != 0) {
                textBytes[textLen] = packet[pos];
                ++pos;
                ++textLen;
            }
            ++pos;
            strings.add(ByteConverter.decodeByLocale(textBytes));
            ++i;
        }
        return count;
    }

    /**
     * Resolves two TEXT ids: bytes 4..7 give the description and bytes 8..11 the name. The size is
     * fixed at 5.
     */
    public static int parseTextPair(byte[] packet, ModelOption modelOption) {
        byte lenHigh = packet[0];
        byte lenLow = packet[1];
        byte idHighByte = packet[4];
        modelOption.setSize(5);
        int textId = (packet[4] & 0xFF) * 0x1000000 + (packet[5] & 0xFF) * 65536 + (packet[6] & 0xFF) * 256 + (packet[7] & 0xFF);
        byte[] textBytes = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(textId, "TEXT") : DbdDatUtil.getText(textId, "TEXT");
        String text = textBytes == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(textBytes);
        modelOption.setDescription(text);
        textId = (packet[8] & 0xFF) * 0x1000000 + (packet[9] & 0xFF) * 65536 + (packet[10] & 0xFF) * 256 + (packet[11] & 0xFF);
        textBytes = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(textId, "TEXT") : DbdDatUtil.getText(textId, "TEXT");
        text = textBytes == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(textBytes);
        modelOption.setName(text);
        return 1;
    }

    /**
     * Same as parseFunctionInfo, but byte 11 carries an extra value stored as the checksum. That
     * shifts ranges to start at byte 12 and moves every later offset by one.
     */
    public static int parseFunctionInfoAlt(byte[] packet, ScanProfile scanProfile) {
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        ArrayList<DataBlock> groups = new ArrayList<DataBlock>();
        ArrayList<ScanRange> ranges = new ArrayList<ScanRange>();
        int rangeCount = packet[4] & 0xFF;
        int paramCount = packet[5] & 0xFF;
        int groupCount = packet[6] & 0xFF;
        int titleId = (packet[7] & 0xFF) * 0x1000000 + (packet[8] & 0xFF) * 65536 + (packet[9] & 0xFF) * 256 + (packet[10] & 0xFF);
        scanProfile.setMode(titleId);
        String title;
        if (titleId == -1) {
            title = "";
        } else {
            byte[] titleText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(titleId, "TEXT") : DbdDatUtil.getText(titleId, "TEXT");
            title = titleText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(titleText);
        }
        scanProfile.setTitle(title);
        scanProfile.setChecksum(packet[11] & 0xFF);
        scanProfile.setTimeout(rangeCount);
        int rangeIndex = 0;
        while (rangeIndex < rangeCount) {
            ScanRange scanRange = new ScanRange();
            scanRange.setFlags(rangeIndex);
            int rangeNameId = (packet[12 + 6 * rangeIndex] & 0xFF) * 0x1000000 + (packet[13 + 6 * rangeIndex] & 0xFF) * 65536 + (packet[14 + 6 * rangeIndex] & 0xFF) * 256 + (packet[15 + 6 * rangeIndex] & 0xFF);
            scanRange.setBegin(rangeNameId);
            int rangeByte = packet[16 + 6 * rangeIndex] & 0xFF;
            scanRange.setEnd(rangeByte);
            rangeByte = packet[17 + 6 * rangeIndex] & 0xFF;
            scanRange.setStep(rangeByte);
            byte[] rangeText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(rangeNameId, "TEXT") : DbdDatUtil.getText(rangeNameId, "TEXT");
            String rangeName = rangeText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(rangeText);
            scanRange.setName(rangeName);
            ranges.add(scanRange);
            ++rangeIndex;
        }
        scanProfile.setRanges(ranges);
        // With 2 ranges, parameters start at 12 + 12 = 24, one byte later than in
        // parseFunctionInfo.
        int paramBase = 12 + 6 * rangeCount;
        scanProfile.setRetryCount(paramCount);
        int paramIndex = 0;
        while (paramIndex < paramCount) {
            Parameter parameter = new Parameter();
            parameter.setLevel(paramIndex);
            int paramNameId = (packet[paramBase + 4 * paramIndex] & 0xFF) * 0x1000000 + (packet[paramBase + 4 * paramIndex + 1] & 0xFF) * 65536 + (packet[paramBase + 4 * paramIndex + 2] & 0xFF) * 256 + (packet[paramBase + 4 * paramIndex + 3] & 0xFF);
            parameter.setIndex(paramNameId);
            byte[] paramText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(paramNameId, "TEXT") : DbdDatUtil.getText(paramNameId, "TEXT");
            String paramName = paramText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(paramText);
            parameter.setName(paramName);
            params.add(parameter);
            ++paramIndex;
        }
        scanProfile.setParams(params);
        int pos = paramBase + 4 * paramCount;
        scanProfile.setMaxSize(groupCount);
        int groupIndex = 0;
        while (groupIndex < groupCount) {
            DataBlock dataBlock = new DataBlock();
            ArrayList<String> names = new ArrayList<String>();
            dataBlock.setTimeout(groupIndex);
            int firstEntryType = packet[pos] & 0xFF;
            dataBlock.setPriority(firstEntryType);
            int entryCount = packet[++pos] & 0xFF;
            dataBlock.setRetries(entryCount);
            pos = 1 + pos;
            // 1: first entry is a text id, 2: first entry is an inline string
            if (firstEntryType == 1) {
                int firstTextId = (packet[pos] & 0xFF) * 0x1000000 + (packet[pos + 1] & 0xFF) * 65536 + (packet[pos + 2] & 0xFF) * 256 + (packet[pos + 3] & 0xFF);
                dataBlock.setDelay(firstTextId);
                byte[] firstText = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(firstTextId, "TEXT") : DbdDatUtil.getText(firstTextId, "TEXT");
                names.add(firstText == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(firstText));
                pos += 4;
            } else if (firstEntryType == 2) {
                // Here the inline first entry's buffer is sized from the whole frame plus 2, not
                // fixed at 72 bytes.
                byte[] firstBytes = new byte[packet.length + 2];
                int firstLen = 0;
                while (packet[pos] != 0) {
                    firstBytes[firstLen] = packet[pos];
                    ++pos;
                    ++firstLen;
                }
                ++pos;
                names.add(ByteConverter.decodeByLocale(firstBytes));
            }
            int entryIndex = 0;
            while (entryIndex < entryCount - 1) {
                byte[] entryBytes = new byte[1024];
                int entryLen = 0;
                while (packet[pos] != 0) {
                    entryBytes[entryLen] = packet[pos];
                    ++pos;
                    ++entryLen;
                }
                ++pos;
                names.add(ByteConverter.decodeByLocale(entryBytes));
                ++entryIndex;
            }
            dataBlock.setNames(names);
            groups.add(dataBlock);
            ++groupIndex;
        }
        scanProfile.setGroups(groups);
        return 1;
    }

    /**
     * Like parseTwoStrings, but the size comes from byte 4 and the two strings start at byte 6.
     */
    public static int parseTwoStringsOffset(byte[] packet, ModelOption modelOption) {
        int descLen = 0;
        int packetLen = (packet[0] & 0xFF) * 256 + (packet[1] & 0xFF);
        modelOption.setSize(packet[4]);
        byte[] nameBytes = new byte[packetLen];
        byte[] descBytes = new byte[packetLen];
        int nameLen = 0;
        int pos = 6;
        while (packet[pos] != 0) {
            nameBytes[nameLen] = packet[pos];
            ++pos;
            ++nameLen;
        }
        ++pos;
        modelOption.setName(ByteConverter.decodeByLocale(nameBytes));
        while (packet[pos] != 0) {
            descBytes[descLen] = packet[pos];
            ++pos;
            ++descLen;
        }
        modelOption.setDescription(ByteConverter.decodeByLocale(descBytes));
        return 1;
    }

    /**
     * Like parseTextPair, but the size comes from byte 4 and the two ids sit at bytes 6..9
     * (description) and 10..13 (name).
     */
    public static int parseTextPairShort(byte[] packet, ModelOption modelOption) {
        byte lenHigh = packet[0];
        byte lenLow = packet[1];
        modelOption.setSize(packet[4]);
        int textId = (packet[6] & 0xFF) * 0x1000000 + (packet[7] & 0xFF) * 65536 + (packet[8] & 0xFF) * 256 + (packet[9] & 0xFF);
        byte[] textBytes = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(textId, "TEXT") : DbdDatUtil.getText(textId, "TEXT");
        String text = textBytes == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(textBytes);
        modelOption.setDescription(text);
        textId = (packet[10] & 0xFF) * 0x1000000 + (packet[11] & 0xFF) * 65536 + (packet[12] & 0xFF) * 256 + (packet[13] & 0xFF);
        textBytes = !AppConfig.vehicleVisible ? ActivityState.searchIdJni.getTextFromLibByGAGReturnByte(textId, "TEXT") : DbdDatUtil.getText(textId, "TEXT");
        text = textBytes == null ? AppConfig.noFindText : ByteConverter.decodeByLocale(textBytes);
        modelOption.setName(text);
        return 1;
    }

    /**
     * Returns the NUL-terminated string that starts at byte 7. It is copied into a buffer sized by
     * the frame length in bytes 0..1.
     */
    public static String parseString(byte[] packet) {
        int textLen = 0;
        byte[] textBytes = new byte[(packet[0] & 0xFF) * 256 + (packet[1] & 0xFF)];
        byte byte6 = packet[6];
        int pos = 7;
        while (packet[pos] != 0) {
            textBytes[textLen] = packet[pos];
            ++pos;
            ++textLen;
        }
        return ByteConverter.decodeByLocale(textBytes);
    }
}
