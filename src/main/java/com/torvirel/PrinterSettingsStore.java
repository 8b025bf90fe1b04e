/*
 * Persists the printer header as plain text in settings.json under AppConfig.autodiagBackupDir
 * plus AppConfig.docDir. saveSettings overwrites the file with the given string, and loadSettings
 * reads it back line by line. Both create the directory when it is absent. I/O errors are printed
 * rather than thrown.
 */
package com.torvirel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import com.ralbevex.config.AppConfig;

public class PrinterSettingsStore {




    /**
     * If the directory is missing, it is created and "" is returned without reading. Otherwise the
     * contents come from readFile, which is also "" when the file does not exist.
     */
    public static String loadSettings() {

        String settingsFilename = AppConfig.autodiagBackupDir + AppConfig.docDir + "settings.json";

        String  settingsStr = "";



        //check if settings dir exists

        File dirDocBackup = new File(AppConfig.autodiagBackupDir + AppConfig.docDir);
        if (!dirDocBackup.exists()){
            dirDocBackup.mkdirs();
            return "";

        }else {


            settingsStr = readFile(settingsFilename);

        }




        return settingsStr;
    }

    public static void saveSettings(String settingsStr) {
        String settingsFilename = AppConfig.autodiagBackupDir + AppConfig.docDir + "settings.json";

        //check if settings dir exists

        File dirDocBackup = new File(AppConfig.autodiagBackupDir + AppConfig.docDir);
        if (!dirDocBackup.exists()){
            dirDocBackup.mkdirs();
        }


        // FileOutputStream truncates an existing file, so each save replaces the whole header. The
        // writer uses the platform default charset.
        try (FileOutputStream fos = new FileOutputStream(settingsFilename);
             OutputStreamWriter outWriter = new OutputStreamWriter(fos)) {



            outWriter.write(settingsStr);
            outWriter.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Appends "\n" after every line, so the content gains a trailing newline: saved "A\r\nB" reads
     * back as "A\nB\n". Any IOException, including a missing file, yields the text read so far.
     */
    public static String readFile(String filename) {
        String result = "";
        File file = new File(filename);
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new FileReader(file));
            String tempString = "";


            while ((tempString = reader.readLine()) != null) {

                result += tempString + "\n";


            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return result;

    }
}
