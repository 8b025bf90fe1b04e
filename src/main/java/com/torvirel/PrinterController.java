/*
 * Routes print requests and status queries to one of several printer back ends, chosen by
 * AppConfig.pidFuelStatusCode. Codes 680101 and 420101 go to the Printer680Driver and
 * Printer420Driver singletons. Codes 220001, 210001, 230001 and 110001 go to the printer object
 * held by WiFiPrinterMainActivity. Every public method is static and repeats the same code chain,
 * so a new code must be added to each chain to work everywhere. For a code matching no chain, the
 * print calls return false and the state query returns 0.
 */
package com.torvirel;

import android.content.Context;

import com.ralbevex.config.AppConfig;
import com.torvirel.printer420.driver.Printer420Driver;
import com.torvirel.printer680.driver.Printer680Driver;
import com.torvirel.zkc.pinter.activity.WiFiPrinterMainActivity;

import printer.sdk.core.Printer;

public class PrinterController {


    /**
     * Created once in the static initializer; the settings screen reaches the static methods
     * through it.
     */
    public static final PrinterController INSTANCE;
    /**
     * Handed as-is to Printer420Driver for its print and isReady calls when the code is 420101.
     */
    public static Printer printer;
    /**
     * Reads the current state of the selected back end and caches it in connectionState. It
     * returns 0 without touching the cache when the code is unknown or the WiFi printer is null,
     * so connectionState can keep an older value after a 0 result.
     */
    public static int queryConnectionState() {

        int result;

        if (AppConfig.pidFuelStatusCode == "680101") {

            result = Printer680Driver.state;

        } else if (AppConfig.pidFuelStatusCode == "420101") {

            result = Printer420Driver.state;

        } else if (AppConfig.pidFuelStatusCode == "220001" || AppConfig.pidFuelStatusCode == "210001" || AppConfig.pidFuelStatusCode == "230001") { //wifi

            // WiFiPrinterMainActivity.printer may be null; 0 is reported then instead of
            // dereferencing it.
            if (WiFiPrinterMainActivity.printer == null) {
                return 0;
            }

            result = WiFiPrinterMainActivity.printer.getStatus();

        } else if (AppConfig.pidFuelStatusCode == "110001") {

            if (WiFiPrinterMainActivity.printer == null) {
                return 0;
            }

            result = WiFiPrinterMainActivity.printer.getStatus();

        } else {
            return 0;
        }

        connectionState = result;
        return result;
    }

     /**
      * Initialises a driver for codes 680101 and 420101; any other code leaves everything
      * untouched.
      */
     public static void initPrinter(Context context) {


        if (AppConfig.pidFuelStatusCode == "680101") {

            Printer680Driver.INSTANCE.init(context);

            // The driver's state right after init becomes the cached connection state.
            PrinterController.connectionState = Printer680Driver.state;

        } else if (AppConfig.pidFuelStatusCode == "420101") {

            Printer420Driver.INSTANCE.init(context);

            Printer.Callback callback = new Printer.Callback() {
                @Override
                public void onError(int i, String msg) {

                }

                @Override
                public void onData(String msg) {


                }

                @Override
                public void onResult(boolean result) {

                }
            };


        }

    }

    /**
     * Sends text to the selected back end and returns its success flag. The flag stays false for
     * unknown codes or when the WiFi printer is null.
     */
    public static boolean printText(String printText) {

        boolean operationResult = false;

        if (AppConfig.pidFuelStatusCode == "680101") {

            operationResult = Printer680Driver.INSTANCE.print(printText);


        } else if (AppConfig.pidFuelStatusCode == "420101") {

            operationResult = Printer420Driver.INSTANCE.print(printText, printer);

        } else if (AppConfig.pidFuelStatusCode == "220001" || AppConfig.pidFuelStatusCode == "210001" || AppConfig.pidFuelStatusCode == "230001") { //wifi

            if (WiFiPrinterMainActivity.printer != null) {


                operationResult = WiFiPrinterMainActivity.printer.sendData(printText);

            }

        } else if (AppConfig.pidFuelStatusCode == "110001") {


            if (WiFiPrinterMainActivity.printer != null) {


                operationResult = WiFiPrinterMainActivity.printer.sendData(printText);

            }

        }

        return operationResult;
    }


    /**
     * For the WiFi codes this sends CR LF as a line break. For 680101 and 420101 it only returns
     * the driver's isReady result and sends nothing.
     */
    public static boolean printLineBreak() {


        boolean operationResult = false;
        if (AppConfig.pidFuelStatusCode == "680101") {

            operationResult = Printer680Driver.INSTANCE.isReady();


        } else if (AppConfig.pidFuelStatusCode == "420101") {

            operationResult = Printer420Driver.INSTANCE.isReady(printer);

        } else if (AppConfig.pidFuelStatusCode == "220001" || AppConfig.pidFuelStatusCode == "210001" || AppConfig.pidFuelStatusCode == "230001") { //wifi

            if (WiFiPrinterMainActivity.printer != null) {

                operationResult =  WiFiPrinterMainActivity.printer.sendData("\r\n");

            }

        } else if (AppConfig.pidFuelStatusCode == "110001") {


            if (WiFiPrinterMainActivity.printer != null) {

                operationResult =   WiFiPrinterMainActivity.printer.sendData("\r\n");

            }

        }


        return operationResult;
    }

    public static boolean printTextLine(String printText) {

        // The result is ignored, so the returned flag reflects only the text send. On WiFi codes
        // the text starts on a fresh line.
        printLineBreak();
        boolean operationResult = false;


        if (AppConfig.pidFuelStatusCode == "680101") {

            operationResult = Printer680Driver.INSTANCE.print(printText);

        } else if (AppConfig.pidFuelStatusCode == "420101") {

            operationResult = Printer420Driver.INSTANCE.print(printText, printer);

        } else if (AppConfig.pidFuelStatusCode == "220001" || AppConfig.pidFuelStatusCode == "210001" || AppConfig.pidFuelStatusCode == "230001") { //wifi

            if (WiFiPrinterMainActivity.printer != null) {


                operationResult =  WiFiPrinterMainActivity.printer.sendData(printText);

            }

        } else if (AppConfig.pidFuelStatusCode == "110001") {


            if (WiFiPrinterMainActivity.printer != null) {


                operationResult =   WiFiPrinterMainActivity.printer.sendData(printText);

            }

        }

        return operationResult;
    }

    static {
        PrinterController controller = new PrinterController();
        INSTANCE = controller;
    }

    /**
     * Last state recorded by queryConnectionState or initPrinter; it is 0 until either one sets
     * it.
     */
    public static int connectionState;
}
