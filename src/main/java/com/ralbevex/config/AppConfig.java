/*
 * Holds application-wide settings as public static fields that any class can read and overwrite.
 * They include fixed path and file-name strings, paths joined from a root when the class
 * initializes, server name and host pairs, Bluetooth service references, and flags and counters
 * for diagnosis, recording, PID polling, logging, locale and display. The class has no methods, so
 * every caller reads and changes the one shared copy directly. Fields set to null here stay null
 * until other code assigns them, and readers have to handle that. Nothing here locks or marks a
 * field volatile, so code that writes on one thread and reads on another needs its own
 * synchronization.
 */
package com.ralbevex.config;

import com.ralbevex.bluetooth.BluetoothChatService;
import com.ralbevex.bluetooth.ble.BluetoothBLEChatService;
import com.ralbevex.bluetooth.classic.BluetoothClassicChatService;
import com.ralbevex.bluetooth.classic.ClassicBTConnectAsyncTask;

import java.util.Locale;

public class AppConfig {
    public static Class<?> appClass;
    public static int statusCode;
    /**
     * These are separate literals. buddyRootDir starts with a slash, but buddyZipPath and
     * downloadDir do not, so code that joins them to a base directory has to supply the separator
     * itself.
     */
    public static String buddyPackageName = "com.jalbenor.buddy2";
    public static String buddyRootDir = "/jalbenor/buddy2";
    public static String buddyZipPath = "jalbenor/buddy2.zip";

    public static String downloadDir = "jalbenor/download";
    /**
     * Built from buddyRootDir at class load as "/jalbenor/buddy2/autodiag/download/", the same
     * text autodiagDownloadDir and updateDownloadDir get. They are three independent fields, so
     * assigning one leaves the other two at the old value.
     */
    public static String downloadBinDir = AppConfig.buddyRootDir + "/autodiag/download/";
    public static String buddyZipName = "buddy2.zip";
    public static String appDataDir;
    public static String appLibDir;
    /**
     * Unlike the derived paths below, this is a standalone literal rather than one built from
     * buddyRootDir, and it begins and ends with a slash.
     */
    public static String autodiagDir = "/dawlibs/autodiag/";
    /**
     * These autodiag directories, like appDataDir and appLibDir above, have no default and read as
     * null until assigned.
     */
    public static String autodiagCacheDir;
    public static String autodiagLogDir;
    public static String autodiagTempDir;
    public static String autodiagUserDir;
    public static String autodiagBackupDir;

    /**
     * Derived paths like this one are built once, in field order, when the class initializes.
     * Reassigning buddyRootDir later leaves every path built from it unchanged, so a new root
     * means rebuilding these too. With the root as written, this yields
     * "/jalbenor/buddy2/autodiag/vehicles/".
     */
    public static String vehiclesDir = AppConfig.buddyRootDir + "/autodiag/vehicles/";
    /**
     * The name, version and path of the vehicle being diagnosed all start null.
     */
    public static String diagVehicleName = null;
    public static String diagVehicleVersion = null;
    public static String diagVehiclePath = null;
    /**
     * Each derived directory ends with "/", so a file name can be appended directly; with the root
     * as written, imagesDir is "/jalbenor/buddy2/images/".
     */
    public static String imagesDir = AppConfig.buddyRootDir + "/images/";
    public static String crashDir = AppConfig.buddyRootDir + "/crash/";
    public static String logoDir = AppConfig.buddyRootDir + "/autodiag/logo/";
    public static String tempDir = AppConfig.buddyRootDir + "/temp/";
    public static String autodiagDownloadDir = AppConfig.buddyRootDir + "/autodiag/download/";
    public static String docDir = AppConfig.buddyRootDir + "/doc/";
    public static String docCacheDir = null;
    public static String serverHost = null;

    // 服务器配置
    public static String hkServerName = "sjf-hk";
    /**
     * Five regions each get a display name, a host and, further down, a separate log host. The
     * only link between them is the field name, since no table or map ties them together.
     */
    public static String hkServerHost = "hk.diagserver.example";
    public static String frankfurtServerName = "sjf-frankfurt";
    public static String frankfurtServerHost = "ff.diagserver.example";
    public static String usaServerName = "sjf-usa";
    public static String usaServerHost = "usaw.diagserver.example";
    public static String dubaiServerName = "sjf-dubai";
    public static String dubaiServerHost = "dubai.diagserver.example";
    public static String sydneyServerName = "sjf-syd";
    public static String sydneyServerHost = "syd.diagserver.example";
    /**
     * Starts null, like serverHost, so no region is selected until code assigns one of the five
     * names above.
     */
    public static String currentServerName = null;
    public static String hkLogHost = "loghk.diagserver.example";
    public static String frankfurtLogHost = "logff.diagserver.example";
    public static String usaLogHost = "logusaw.diagserver.example";
    public static String dubaiLogHost = "logdubai.diagserver.example";
    public static String sydneyLogHost = "logsyd.diagserver.example";

    public static String apkDir = AppConfig.buddyRootDir + "/apk/";
    public static String updateDownloadDir = AppConfig.buddyRootDir + "/autodiag/download/";
    /**
     * The JSON URLs and the buddy update fields below start null and hold nothing until assigned
     * at runtime, so readers must check for null before use.
     */
    public static String diagApkJsonUrl = null;
    public static String downloadBinJsonUrl = null;
    public static String bootBinJsonUrl = null;
    public static String vehiclesListJsonUrl = null;
    public static String vehiclesVersionJsonUrlHead = null;
    public static String vehiclesLibsJsonUrl = null;
    /**
     * Relative paths with no leading slash, like buddyLogDir and netSpeedTestFile. This differs
     * from the directories derived from buddyRootDir, which begin with a slash.
     */
    public static String buddyUpdateUrlFile = "buddy2/buddy2_update_url_oss.json";
    public static String buddyUpdateVersion = null;
    public static String buddyUpdateUrl = null;
    public static String buddyUpdateHash = null;
    public static String buddyUpdateNotes = null;
    public static String buddyUpdateStatus = null;
    public static String buddyUpdateTarget = null;
    public static String buddyLogDir = "buddy2/log/";
    public static String netSpeedTestFile = "buddy2/test/netspeed.bin";

    public static byte[] cachedBytes = null;
    public static String cachedText = null;

    public static int connectionMode = 2;
    /**
     * The only Bluetooth object built eagerly. The first access to any AppConfig field runs the
     * class initializer and so constructs this BluetoothChatService. classicChatService,
     * classicConnectTask and bleChatService stay null until assigned, so code using them needs a
     * null check.
     */
    public static BluetoothChatService chatService = new BluetoothChatService();
    public static BluetoothClassicChatService classicChatService = null;
    public static ClassicBTConnectAsyncTask classicConnectTask = null;
    public static BluetoothBLEChatService bleChatService = null;
    public static int bluetoothState = 0;
    public static String btCannotConnectText = null;
    public static String btLostConnectText = null;
    public static String bluetoothPairingCode = null;
    public static boolean bluetoothConnected = false;
    public static boolean bluetoothScanning = false;
    public static boolean bluetoothEnabled = true;
    public static int snLength = 12;

    /**
     * Holds the same text as vehiclesDir, "/jalbenor/buddy2/autodiag/vehicles/", but as a separate
     * field, so changing one does not change the other.
     */
    public static String vehicleDataDir = AppConfig.buddyRootDir + "/autodiag/vehicles/";

    /**
     * Three native library file names kept as bare strings; joining them to a directory is left to
     * callers.
     */
    public static String diagLibName = "libDIAG.so";
    public static String diagLibName1 = "libDIAG1.so";
    public static String diagLibName2 = "libDIAG2.so";
    public static String noFindText = null;
    public static String functionNotSupportText = null;
    public static String checkConnectorText = null;
    public static String selectMenuTitleText = null;
    public static int diagRetryCount = 0;
    public static boolean diagEnabled = true;
    public static boolean diagDebug = false;
    public static boolean diagAutoStart = true;
    public static String diagStatusText = null;
    public static boolean diagRunning = false;
    public static boolean diagPaused = false;
    public static boolean diagFinished = false;
    public static String diagResultText = null;
    public static String diagErrorText = null;
    public static String diagSessionId = null;
    public static String diagVehicleId = null;
    public static boolean diagSaved = false;
    public static int diagFrameCount = 0;

    /**
     * defaultFontSize starts at 16 while the four size steps all start at 15, so those four are
     * equal until reassigned.
     */
    public static int defaultFontSize = 16;
    public static int fontSizeSmall = 15;
    public static int fontSizeMedium = 15;
    public static int fontSizeLarge = 15;
    public static int fontSizeXLarge = 15;
    public static int textSizeUnit = 2;
    public static float fontScaleFactor = 1.5f;

    /**
     * currentLocale and fallbackLocale start null; only defaultLanguageCode ("en") and the two
     * country codes have literal defaults. SettingsStore.initSettingsDefaults saves
     * defaultLanguageName as "TxtLanName", so whatever that field holds when the method runs is
     * what gets stored.
     */
    public static Locale currentLocale = null;
    public static String localeLanguage = null;
    public static String localeCountry = null;
    public static String localeScript = null;
    public static String defaultLanguageName = null;
    public static String defaultLanguageCode = "en";
    public static String languageCodeOverride = null;
    public static String languageNameOverride = null;
    public static String languageDisplayName = null;
    public static String languageTag = null;
    public static String languageLocaleKey = null;
    public static Locale fallbackLocale = null;
    public static String countryPkCode = "PK";
    public static String countryPlCode = "PL";
    /**
     * The current language's position in the language table; -1, outside any array index, until set.
     */
    public static int languageIndex = -1;
    public static boolean autoDeleteOldVersions = true;

    public static int unitSystemIndex = 1;
    public static String unitLabel = null;
    public static String unitSymbol = null;

    public static int regionPage = 0;
    /**
     * SettingsStore seeds the stored "DSAuotdelete" setting as the string "True", but this boolean
     * is a separate field with its own default, and SettingsStore neither reads nor writes it.
     */
    public static boolean recordAutoDelete = true;
    public static boolean recordPaused = false;
    public static boolean recordSaving = false;
    public static int cpuAbiFamily = 0;
    public static long freeSpaceMb = 0;
    public static String recordFileName = null;
    public static String recordFilePath = null;
    public static int recordDuration = 0;
    public static String recordStatus = null;
    public static int recordMaxTime = 0;
    public static String recordTag = null;
    public static byte[] recordBuffer = null;
    public static byte[] recordChecksum = null;

    public static String pidFuelStatusCode = "410101";
    public static String pidEngineLoadCode = "410301";
    /**
     * Not the base of buddyRootDir or wo100RootDir. Both repeat "/jalbenor" in their own literals,
     * so changing this field moves neither.
     */
    public static String jalbenorRootDir = "/jalbenor/";
    public static int pidIndex = 0;
    public static String pidCurrentValue = null;
    public static boolean pidSupported = false;
    public static boolean pidRequested = false;
    public static int pidRetryCount = 0;
    public static boolean pidPolling = false;
    public static boolean pidFailed = false;
    public static boolean pidCompleted = false;
    public static boolean pidCached = false;
    public static int pidTimeout = 0;
    public static int vehicleLogoStyle = 1;

    public static boolean logEnabled = false;
    public static boolean logFlushed = false;
    public static boolean logRotating = false;
    public static boolean logAppend = true;
    public static boolean logVerbose = true;
    public static boolean logTimestamps = true;
    public static boolean logCompressed = true;
    public static boolean logUploadEnabled = true;
    public static boolean logSyncEnabled = true;
    public static boolean logStrict = false;
    public static boolean logStdout = true;
    public static boolean logFileWriting = false;

    /**
     * Derived like the other buddyRootDir paths, giving "/jalbenor/buddy2/autodiag/data/";
     * autodiagDataPath and autodiagDataIndex start null.
     */
    public static String autodiagDataDir = AppConfig.buddyRootDir + "/autodiag/data/";
    public static String autodiagDataPath = null;
    public static String autodiagDataIndex = null;
    public static int recordLimitSeconds = 0;
    /**
     * Bare file names with no directory. The matching path fields below start null, so a full path
     * exists only after code assigns one.
     */
    public static String vehicleUsedFileName = "vehicleused.json";
    public static String vehicleUpdatedFileName = "vehicleupdated.json";
    public static String vehicleUsedPath = null;
    public static String vehicleUpdatedPath = null;
    public static String vehicleSelectedPath = null;
    public static boolean vehicleLoaded = false;
    public static boolean vehicleSynced = false;
    public static int vehicleGridColumns = 2;
    public static String vehicleName = null;
    public static String diagWorkDir = null;
    public static boolean vehicleVisible = true;
    public static boolean vehicleSelected = false;
    public static boolean vehicleFavorite = false;
    public static int screenOrientation = 1;
    public static int vehicleFilterMode = 0;

    /**
     * Starts as an empty string rather than null, unlike the other text fields, so reading it
     * before assignment yields "".
     */
    public static String wo100StatusText = "";
    /**
     * The wo100 group follows the buddy2 group: a package name, a zip path and name, a root with a
     * leading slash, doc and apk directories derived from that root, a relative update-file path,
     * and URL and version fields that start null or 0.
     */
    public static String wo100PackageName = "com.jalbenor.wo100";
    public static int wo100VersionCode = 0;
    public static String wo100ZipPath = "jalbenor/wo100.zip";
    public static String wo100ZipName = "wo100.zip";
    public static String wo100RootDir = "/jalbenor/wo100";
    /**
     * Derived from wo100RootDir at class load, giving "/jalbenor/wo100/doc/". A later change to
     * wo100RootDir does not reach this field or wo100ApkDir.
     */
    public static String wo100DocDir = AppConfig.wo100RootDir + "/doc/";
    public static String wo100ApkDir = AppConfig.wo100RootDir + "/apk/";
    public static String wo100UpdateUrlFile = "wo100/wo100_update_url_oss.json";
    public static String wo100ApkJsonUrl = null;
    public static String wo100ApkName = null;
    public static String wo100ApkUrl = null;
    public static String wo100VerName = null;
    public static int wo100VerCode = 0;
    public static String wo100ManualUrl = null;
    public static String wo100DocJsonUrl = null;
    public static String wo100ManualVerUrl = null;
    public static String wo100Serial = null;
    public static String wo100ZipJsonUrl = null;
    public static String wo100ZipUrl = null;
}
