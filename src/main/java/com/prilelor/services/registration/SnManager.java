/*
 * Talks to the primary server's device endpoints and keeps one registration record in memory. Each
 * network method builds a JSON body from the held record, posts it to a path under
 * AppInitializer.primaryServerUrl, parses the reply as an ApiResponse and returns its code. A null
 * reply becomes 8002 or null. Successful replies update local state: fetchSnList replaces the
 * stored SN records through saveSnList, while registerTerminal and replaceSn swap the held record
 * through setUser, which also saves it through AppInitializer.dataService. checkStatus then
 * combines a server status, the held record, the saved SN and the stored record list into one
 * status code. The held record sits in a static field, so every use of this class shares it.
 */
package com.prilelor.services.registration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.http.ApiResponse;
import com.prilelor.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SnManager {
    /**
     * Eagerly created instance handed out by getInstance.
     */
    private static final SnManager instance = new SnManager();

    /**
     * Starts as an empty record rather than null. getUser reports an empty record as no user, and
     * setUser's first call takes its copy-into-empty branch.
     */
    private static RegisterRecord user = new RegisterRecord();

    /**
     * Only null is rejected here; callers check separately for an empty SN.
     */
    private static void checkUser(RegisterRecord user) {
        if(user == null) throw new IllegalArgumentException("User cannot be null or empty.");
    }

    /**
     *@param sn inputed current SN string
     *@param icid new icid string
     *@return 0:success, others are error codes.
     */
    public int fetchSnList(String sn, String icid)
    {
        // Stays 1 if the post throws IOException, so callers get 1 instead of a server code;
        // registerTerminal's doc names 1 the system error.
        int ret = 1;
        String url = AppInitializer.primaryServerUrl + "api/nebula/dev/getsnlist";
        JSONObject jobj = JSON.parseObject(user.toLoginJson(sn, icid));
        String s = jobj.toJSONString();
        try {
            String sd = HttpClient.post(url, s);
            // 8002 is the code that checkStatus's list names offline.
            if(sd == null) return 8002;
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
            if(ret == 0) {
                List<RegisterRecord> recs = new ArrayList<RegisterRecord>();
                RegisterRecord front = new RegisterRecord();
                JSONArray array = (JSONArray)resp.getData();
                // Replaces the locally stored records with this list before it is parsed into
                // RegisterRecords.
                saveSnList(array);
                recs = front.fromJsonArray(array);
                int count = recs.size();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void saveSnList(JSONArray array) {
        //delete all old records
        if(array.size() > 0) {
            AppInitializer.dataProvider.clearAll();
        }
        //insert new records
        for(int i=0; i<array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // These keys are dropped before storing, and each record is stored under its own sn
            // value.
            obj.remove("icid");
            obj.remove("downloads");
            obj.remove("new");
            String sn = obj.getString("sn");
            AppInitializer.dataProvider.putRecord(sn, obj);
        }
    }
    /**
     * @return 0:success, others are error codes.
     * System error code is 1
     */
    public int registerTerminal(String ip, String platid, String cap,
            String mcode,String addr, String apn, String ser, String email)
    {
        // As in fetchSnList, an IOException leaves 1 and a null reply gives 8002.
        int ret = 1;
        String url = AppInitializer.primaryServerUrl + "api/nebula/terminal/register";
        // toUserJson combines the held record with these terminal fields into the request body.
        JSONObject jobj = JSON.parseObject(user.toUserJson(ip, platid, cap, mcode, addr, apn, ser, email));
        String s = jobj.toJSONString();
        try {
            String sd = HttpClient.post(url, s);
            if(sd == null) return 8002;
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
            RegisterRecord front = new RegisterRecord();
            if(ret == 0) {
                // The returned record becomes the held user; setUser saves it only if it is the
                // first record or differs by sn or updated.
                setUser(front.fromJson((JSONObject)resp.getData()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     *@param sn uer input current sn
     *@param icid new icid value, in this API it just current icid.
     *@param email current email
     *@return 0:success, others are error codes.
     */
    public int replaceSn(String sn, String icid, String email) {
        int ret = 1;
        String url = AppInitializer.primaryServerUrl + "api/nebula/dev/replace";
        // toRegisterJson combines the held record with the given sn, icid and email.
        JSONObject jobj = JSON.parseObject(user.toRegisterJson(sn, icid, email));
        String s = jobj.toJSONString();
        try {
            String sd = HttpClient.post(url, s);
            if(sd == null) return 8002;
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
            RegisterRecord front = new RegisterRecord();
            if(ret == 0) {
                JSONObject obj = (JSONObject)resp.getData();
                // Same replacement rule as registerTerminal: stored and saved only when new or
                // changed.
                setUser(front.fromJson(obj));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public RegisterRecord fetchSnInfo(String sn) {
        // Returns null on a null reply, a non-zero code or an IOException; the held user is never
        // changed here.
        RegisterRecord rec = null;
        String url = AppInitializer.primaryServerUrl + "api/nebula/dev/getsninfor";
        JSONObject jobj = JSON.parseObject(user.toSnJson(sn));
        String s = jobj.toJSONString();
        int ret = -1;
        try {
            String sd = HttpClient.post(url, s);
            if(sd == null) return null;
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
            if(ret == 0) {
                rec = new RegisterRecord();
                rec = rec.fromJsonCopy((JSONObject)resp.getData());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return rec;
    }

    public RegisterRecord fetchSnDetail(String sn) {
        RegisterRecord rec = null;
        // Same endpoint and body as fetchSnInfo; only the parsing differs, using fromJsonBasic
        // instead of fromJsonCopy.
        String url = AppInitializer.primaryServerUrl + "api/nebula/dev/getsninfor";
        JSONObject jobj = JSON.parseObject(user.toSnJson(sn));
        String s = jobj.toJSONString();
        int ret = -1;
        try {
            String sd = HttpClient.post(url, s);
            if(sd == null) return null;
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
            if(ret == 0) {
                rec = new RegisterRecord();
                rec = rec.fromJsonBasic((JSONObject)resp.getData());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return rec;
    }

    /**
     * @param icid  new icid
     * @return 0:success, others are error codes.
     */
    public int uploadIcid(String sn, String icid)
    {
        // Starts at 0 here, unlike the other calls, so an IOException from the post returns 0.
        int ret = 0;
        String url = AppInitializer.primaryServerUrl + "api/nebula/dev/uploadicid";
        JSONObject jobj = JSON.parseObject(user.toIcidJson(sn, icid));
        String s = jobj.toJSONString();
        try {
            String sd = HttpClient.post(url, s);
            ApiResponse resp = new ApiResponse();
            resp.parse(sd);
            ret = resp.getCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean needsUpdate(String sn) {
        // Returns true when there is no session user.
        if(AppInitializer.sessionManager.getUser() == null) {
            return true;
        }
        //compare date
        String oldDue = AppInitializer.sessionManager.getUser().getDueDate();
        // String.compareTo is lexicographic, so this order matches date order only when both
        // strings share one fixed-width format; an equal argument returns false.
        if(oldDue.compareTo(sn) >= 0) {
            return false;
        }
        return true;
    }


    public static SnManager getInstance() {
        return instance;
    }

    public void setUser(RegisterRecord user) {
        checkUser(user);
        // An SN of exactly "" is rejected, while a null SN passes this check.
        if(user.getSn() != null && user.getSn().equals("")) throw new IllegalArgumentException("User not logged in or wrong user id.");
        // First record since start or clearUser: copy every entry in and save it.
        if(this.user != null && this.user.toMap().isEmpty()) {
            this.user.putAll(user.toMap());
            AppInitializer.dataService.saveSn(this.user);
        }
        else {
            // Otherwise the held record is replaced and saved only when sn or updated differs; the
            // same sn with the same updated value skips both the copy and the write.
            if(!user.getSn().equals(this.user.getSn()) || !user.getUpdated().equals(this.user.getUpdated())) {
                this.user.clear();
                this.user.putAll(user.toMap());
                AppInitializer.dataService.saveSn(this.user);
            }
        }
    }

    /**
     * Same replacement rules as setUser, but nothing is saved, so the change lasts only for this
     * process.
     */
    public void updateUser(RegisterRecord user) {
        checkUser(user);
        if(user.getSn() != null && user.getSn().equals("")) throw new IllegalArgumentException("User not logged in or wrong user id.");
        if(this.user != null && this.user.toMap().isEmpty()) {
            this.user.putAll(user.toMap());
            return;
        }
        if(!user.getSn().equals(this.user.getSn()) || !user.getUpdated().equals(this.user.getUpdated())) {
            this.user.clear();
            this.user.putAll(user.toMap());
            return;
        }
        
    }

    public void setDueOverFlag(boolean due) {
        AppInitializer.dataService.setDueOver(due);
    }

    public void clearUser() {
        if(this.user != null) {
            // An empty record rather than null keeps getUser returning null and lets the next
            // setUser take its copy-in branch.
            this.user = new RegisterRecord();
        }
    }

    public RegisterRecord getUser() {
        if(this.user != null && this.user.toMap().isEmpty()) //check it's an empty object
            return  null;
        return user;
    }

    public boolean isDueOver() {
        return AppInitializer.dataService.isDueOver();
    }

    public int checkStatus() {
        int status = -1;
        //0 :need to sync network
        //1 :single
        //2 : register first
        //3003:sn ip diaglimit
        //1101 :SN
        //1102 :sn email bind
        //8002: offine
        // 10000 system error

        status = AppInitializer.sessionManager.fetchSnList(AppInitializer.userService.getUser().getEmail(), AppInitializer.userService.getUser().getPassword());
        // Only 1101 and 3003 return directly and 1102 maps to 0; any other positive code, 8002
        // included, falls through.
        if(status > 0) {
            if(status == 1101) {
                return 1101;
            }
            else if(status == 3003) {
                return 3003;
            }
            else if(status == 1102) {
                return 0; //force to login
            }
        }

        boolean offline = false; //specific for offine work
        // Offline only changes what an empty local store returns: 8002 instead of 0.
        if(status == 8002) {
            offline = true;
        }
        //if extra data is available, just do the basic check and return.
        if(AppInitializer.sessionManager.getUser() != null) {

            // With a held record, look up its sn in the stored list and refresh the held record
            // when the stored copy's updated value differs.
            String dateFlag = AppInitializer.sessionManager.getUser().getUpdated();
            String[] snl = AppInitializer.dataProvider.getSnList();
            if(snl.length == 0) {
                //not successful in last time, so it don't have SN in db
                if (!offline) return 0;//need to sync network
                return 8002;
            }
            int i = 0;
            for ( ;i < snl.length; i++) {
                if (!snl[i].equals(AppInitializer.sessionManager.getUser().getSn())) continue;
                String sn = snl[i];
                JSONObject jobj = AppInitializer.dataProvider.getRecord(sn);
                RegisterRecord reg = AppInitializer.sessionManager.getUser().fromJson(jobj);
                if (!dateFlag.equals(reg.getUpdated())) {
                    AppInitializer.sessionManager.setUser(reg);
                }
                break;
            }

            // i reaches the length only when no stored sn matched, e.g. a held sn missing from
            // three stored ones returns 2; a match breaks early and falls through to 10000.
            if (i == snl.length) {
                return 2;
            }
            return 10000;
        }

        //fetch data from local database, extract it and set to memory

        //read the stored record from prefs
        RegisterRecord simpleRec = AppInitializer.dataService.loadSn();
        //count of SN records in db
        int sc = AppInitializer.dataProvider.getSnCount();
        // With no saved SN, the stored record count decides: 0 means sync or offline, 1 returns 1,
        // more than 1 returns 2, and a negative count returns 10000.
        if(simpleRec.getSn() == null || simpleRec.getSn().equals("")) {
            if(sc == 0) {
                //need to sync network
                if(!offline) return 0;
                //offline
                return 8002;
            }
            else if(sc == 1) {
                return 1;
            }
            else if(sc > 1) {
                //need to register first
                return 2;
            }
            else {
                //system error
                return 10000;
            }
        }

        //currently prefs has a sn string, it should always be there

        // if the sn in preferences has a registration record in db, get it and keep in memory
        String[] snl = AppInitializer.dataProvider.getSnList();
        if(snl.length == 0) {
            //need to sync network
            if(!offline) return 0;
            //offline
            return 8002;
        }
        int i = 0;
        for ( ; i < snl.length; i++) {
            if (!snl[i].equals(simpleRec.getSn())) continue;
            String sn = snl[i];
            // loading record data
            JSONObject rjobj = AppInitializer.dataProvider.getRecord(sn);
            RegisterRecord reg = simpleRec.fromJson(rjobj);
            // The matching stored record becomes the held user, and setUser writes it back to
            // preferences.
            AppInitializer.sessionManager.setUser(reg);
            break;
        }

        // Same outcome rule as the held-record branch: no match returns 2, a match returns 10000.
        if (i == snl.length) {
            return 2;
        }

        return 10000;
    }

}
