// Stand-in for the printer SDK's printer.sdk.core.Printer (not served): only the members the app uses.
package printer.sdk.core;

public class Printer {

    public interface Callback {
        void onError(int code, String msg);

        void onData(String msg);

        void onResult(boolean result);
    }
}
