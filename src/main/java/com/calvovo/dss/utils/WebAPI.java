/*
 * Talks to the service's server: each public call builds form fields with params and goes through
 * call, which posts to the api base url plus a call name and parses the JSON answer; the results
 * are then copied into the caller's info objects or lists. call keeps shared static state: flags
 * describing the last exchange, and the id, password and device id from the last successful login.
 * It uses these to sign in once more when the server reports a dropped session and then repeats
 * the request. Base urls come from GlobalVariables.testApiList when it names them, otherwise from
 * string resources. List calls append to the list they are given; when the answer is missing or
 * its code is not CODE_OK, they return false and leave the list untouched.
 */
package com.calvovo.dss.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.dss.R;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.GlobalVariables.DeviceInfo;
import com.calvovo.dss.utils.GlobalVariables.LoginInfo;
import com.calvovo.dss.utils.GlobalVariables.MediaInfo;
import com.calvovo.dss.utils.GlobalVariables.NoticeInfo;
import com.calvovo.dss.utils.GlobalVariables.VersionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Calls to the service's server: form posts to <api url><call name>, JSON answers with a "code"
public class WebAPI
{
    /**
     * Log tag, and the charset used to encode the form fields.
     */
    static final String TAG = "BF_WebAPI";
    static final String CHARSET = "UTF-8";

    // Answer codes
    public static final int CODE_OK = 200;
    /**
     * Within this class only CODE_OK and CODE_SESSION_DISCONNECTED are tested; the other codes
     * reach callers through LoginInfo.errorCode.
     */
    public static final int CODE_SESSION_DISCONNECTED = 401;
    public static final int CODE_WRONG_PASSWORD = 403;
    public static final int CODE_SECESSION_ID = 413;

    // Device registration results
    public static final int REG_DUPLICATED = -1;
    /**
     * Values the server may put in registDevice's result in place of a device number.
     */
    public static final int REG_LIMITED = -2;

    // Url names in api.test.txt
    public static final String API_NAME = "api";
    public static final String CDN_NAME = "cdn";

    // State of the last call
    public static boolean isReceivedDataFromServer = false;
    /**
     * Set by call: isSessionDisconnected when the first answer was 401, isTryToReconnection when a
     * sign-in with the kept credentials was then tried, and isReceivedDataFromServer when any
     * answer was parsed.
     */
    public static boolean isSessionDisconnected = false;
    public static boolean isTryToReconnection = false;

    // Kept from the last sign-in, for signing in again
    static String sUserId = null;
    /**
     * Written only after a successful login and cleared by logout or by the start of a new login;
     * the automatic sign-in needs both the id and the password.
     */
    static String sPassword = null;
    static String sUniqueId = null;

    // Base url by name: api.test.txt entry, else the string resource
    static String url(Context context, String name)
    {
        // When testApiList is null or lacks the name, the resource is used: CDN_NAME picks url_cdn
        // and any other name picks url_api.
        Map<String, String> testApi = GlobalVariables.testApiList();
        if (testApi != null && testApi.get(name) != null)
            return testApi.get(name);

        return context.getString(CDN_NAME.equals(name) ? R.string.url_cdn : R.string.url_api);
    }

    static JSONObject send(Context context, String name, Map<String, String> params, String filePath)
    {
        // The CDN base is pushed into NetworkConnection before every request, so a changed test
        // entry takes effect on the next call.
        NetworkConnection.setCdnUrl(url(context, CDN_NAME));
        String url = url(context, API_NAME) + name;

        // With a file path, the fields go out together with the file through postFile; null from
        // either post means no usable reply and gives null here.
        String text = (filePath == null) ? NetworkConnection.post(url, params, CHARSET)
                : NetworkConnection.postFile(url, params, CHARSET, filePath);
        if (text == null)
            return null;

        try
        {
            return new JSONObject(text);
        }
        catch (JSONException e)
        {
            // An answer that is not a JSON object is logged and treated like no answer.
            Log.w(TAG, "Wrong answer for " + name);
            return null;
        }
    }

    // One call; a dropped session is signed in again once with the kept id and password
    static JSONObject call(Context context, String name, Map<String, String> params, String filePath)
    {
        // The two session flags describe only this call, so they are cleared before sending.
        isSessionDisconnected = false;
        isTryToReconnection = false;

        JSONObject answer = send(context, name, params, filePath);
        // optInt returns 0 when "code" is missing, so such an answer is neither OK nor a dropped
        // session.
        if (answer != null && answer.optInt("code") == CODE_SESSION_DISCONNECTED)
        {
            isSessionDisconnected = true;
            if (sUserId != null && sPassword != null)
            {
                isTryToReconnection = true;
                // The sign-in goes through send rather than call or login, so it cannot recurse,
                // leaves the flags alone and does not refresh the caller's LoginInfo; if it fails,
                // the 401 answer is returned as is.
                JSONObject login = send(context, "login", loginParams(sUserId, sPassword, sUniqueId), null);
                if (login != null && login.optInt("code") == CODE_OK)
                    answer = send(context, name, params, filePath);
            }
        }

        // Example: a 401 followed by a failed sign-in still counts as received, since answer holds
        // the 401 reply.
        isReceivedDataFromServer = answer != null;
        if (answer != null && answer.optInt("code") != CODE_OK)
            Log.w(TAG, name + ": " + answer.optInt("code"));
        return answer;
    }

    static JSONObject call(Context context, String name, Map<String, String> params)
    {
        return call(context, name, params, null);
    }

    static boolean isOK(JSONObject answer)
    {
        return answer != null && answer.optInt("code") == CODE_OK;
    }

    static Map<String, String> params(Object... nameValues)
    {
        Map<String, String> map = new HashMap<>();
        // Reads name/value pairs; a trailing name without a value is ignored and a null value
        // drops its pair, e.g. params("id", "a", "pw", null, "n", 3) gives {id=a, n=3}, with
        // non-string values turned to text by String.valueOf.
        for (int i = 0; i + 1 < nameValues.length; i += 2)
        {
            if (nameValues[i + 1] != null)
                map.put((String) nameValues[i], String.valueOf(nameValues[i + 1]));
        }
        return map;
    }

    static Map<String, String> loginParams(String id, String password, String uniqueId)
    {
        // A null uniqueId leaves out the uid field.
        return params("id", id, "pw", password, "uid", uniqueId, "model", Build.MODEL);
    }

    static String day(long millis)
    {
        // Formats in the device's default time zone, so the day that is sent depends on it;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    static String optString(JSONObject o, String name)
    {
        // org.json's optString turns a JSON null into the text "null", so isNull is checked first;
        // a missing name also yields null.
        return o.isNull(name) ? null : o.optString(name, null);
    }

    //////////////////////////////////////////////
    // Account

    public static boolean login(Context context, LoginInfo account, ArrayList<MediaInfo> mediaList, String id, String password, String uniqueId)
    {
        // Clearing the kept credentials before trying means a failed sign-in leaves none for
        // reconnection, and call cannot retry this login with old ones.
        sUserId = null;
        sPassword = null;

        JSONObject answer = call(context, "login", loginParams(id, password, uniqueId));
        if (answer == null)
            return false;

        // -1 stands for an answer without a code; a null answer leaves errorCode as it was and
        // returns false.
        account.errorCode = answer.optInt("code", -1);
        if (account.errorCode != CODE_OK)
            return false;

        // Stored only once the server has accepted them.
        sUserId = id;
        sPassword = password;
        sUniqueId = uniqueId;

        account.gcode = optString(answer, "gcode");
        account.sessionId = optString(answer, "sid");
        account.isExpired = answer.optBoolean("isExpired");
        account.expireDate = answer.optLong("expireDate", -1);
        account.startDate = answer.optLong("startDate", -1);
        account.status = optString(answer, "status");
        account.scrapFolderNo = answer.optInt("scrapFolderNo", -1);
        account.scrapFolderType = optString(answer, "scrapFolderType");
        account.devRegLimit = answer.optInt("devRegLimit", -1);
        // svtGccList is replaced with a new list each time, while mediaList is appended to, so a
        // reused mediaList keeps its old entries.
        account.svtGccList = new ArrayList<>();
        JSONArray gccList = answer.optJSONArray("svtGccList");
        for (int i = 0; gccList != null && i < gccList.length(); i++)
            account.svtGccList.add(gccList.optString(i));

        JSONArray media = answer.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++)
        {
            JSONObject o = media.optJSONObject(i);
            MediaInfo info = media(o);
            info.subList = new ArrayList<>();
            // Each media entry's "issues" become its subList, parsed by the same media(); missing
            // issues give an empty subList.
            JSONArray issues = o.optJSONArray("issues");
            for (int j = 0; issues != null && j < issues.length(); j++)
                info.subList.add(media(issues.optJSONObject(j)));
            mediaList.add(info);
        }
        return true;
    }

    // Signs in again with the kept id and password
    public static boolean login(Context context, LoginInfo account, ArrayList<MediaInfo> mediaList)
    {
        // Without kept credentials, e.g. after logout or a failed login, nothing is sent.
        if (sUserId == null || sPassword == null)
            return false;

        return login(context, account, mediaList, sUserId, sPassword, sUniqueId);
    }

    static MediaInfo media(JSONObject o)
    {
        MediaInfo info = new MediaInfo();
        info.gcc = optString(o, "gcc");
        info.sct = optString(o, "sct");
        info.sctName = optString(o, "sctName");
        info.categoryCode = optString(o, "categoryCode");
        info.categoryName = optString(o, "categoryName");
        info.imagePath = optString(o, "imagePath");
        info.imageName = optString(o, "imageName");
        info.publishDate = o.optLong("publishDate", -1);
        info.publishType = o.optInt("publishType", -1);
        info.isRC = o.optBoolean("isRC");
        info.isSubscribed = o.optBoolean("isSubscribed");
        return info;
    }

    public static String getUserId()
    {
        return sUserId;
    }

    public static boolean userLog(Context context, int type)
    {
        return isOK(call(context, "userLog", params("type", type)));
    }

    public static boolean logout(Context context)
    {
        // The kept credentials are dropped whatever the server answered.
        boolean result = isOK(call(context, "logout", params()));
        sUserId = null;
        sPassword = null;
        return result;
    }

    public static boolean changePassword(Context context, String id, String password, String newPassword, boolean isLoggedIn)
    {
        if (!isOK(call(context, "changePassword", params("id", id, "pw", password, "newPw", newPassword))))
            return false;

        // Only the kept password of the signed-in user is updated, so automatic reconnection keeps
        // working after the change.
        if (isLoggedIn && id.equals(sUserId))
            sPassword = newPassword;
        return true;
    }

    //////////////////////////////////////////////
    // Devices

    public static boolean getRegisteredDeviceList(Context context, ArrayList<DeviceInfo> list)
    {
        JSONObject answer = call(context, "deviceList", params());
        if (!isOK(answer))
            return false;

        JSONArray devices = answer.optJSONArray("devices");
        // A missing "devices" array still returns true with nothing added.
        for (int i = 0; devices != null && i < devices.length(); i++)
        {
            JSONObject o = devices.optJSONObject(i);
            DeviceInfo info = new DeviceInfo();
            info.num = o.optInt("num", -1);
            info.id = optString(o, "id");
            info.name = optString(o, "name");
            info.model = optString(o, "model");
            info.regDate = optString(o, "regDate");
            info.token = optString(o, "token");
            list.add(info);
        }
        return true;
    }

    // obj: the new device number, REG_DUPLICATED or REG_LIMITED
    public static boolean registDevice(Context context, NetworkConnection.ForResultObject result, String gcode, String uniqueId, String name, String token)
    {
        JSONObject answer = call(context, "registDevice", params("gcode", gcode, "uid", uniqueId, "name", name, "token", token, "model", Build.MODEL));
        if (!isOK(answer))
            return false;

        // optInt yields 0 when "result" is missing.
        result.obj = answer.optInt("result");
        return true;
    }

    public static boolean removeRegisteredDevice(Context context, NetworkConnection.ForResultObject result, int num)
    {
        JSONObject answer = call(context, "removeDevice", params("num", num));
        if (!isOK(answer))
            return false;

        // result.obj holds the server's "result" value, 0 when it is absent.
        result.obj = answer.optInt("result");
        return true;
    }

    //////////////////////////////////////////////
    // Version, notices, contract

    public static boolean getVersionInfo(Context context, VersionInfo info)
    {
        JSONObject answer = call(context, "version", params());
        if (!isOK(answer))
            return false;

        // minVersion and curVersion default to 0 when absent, and the text fields to null.
        info.minVersion = answer.optInt("minVersion");
        info.curVersion = answer.optInt("curVersion");
        info.url = optString(answer, "url");
        info.version = optString(answer, "version");
        info.desc = optString(answer, "desc");
        return true;
    }

    public static boolean getNoticeInfo(Context context, NoticeInfo info)
    {
        JSONObject answer = call(context, "notice", params());
        if (!isOK(answer))
            return false;

        // This answer carries the notice fields at the top level, read by the same notice() that
        // parses list entries.
        notice(answer, info);
        return true;
    }

    public static boolean getNoticeList(Context context, ArrayList<NoticeInfo> list)
    {
        JSONObject answer = call(context, "noticeList", params());
        if (!isOK(answer))
            return false;

        JSONArray notices = answer.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++)
        {
            NoticeInfo info = new NoticeInfo();
            notice(notices.optJSONObject(i), info);
            list.add(info);
        }
        return true;
    }

    static void notice(JSONObject o, NoticeInfo info)
    {
        info.no = o.optInt("no");
        // type defaults to -1 when absent, while no defaults to 0.
        info.type = o.optInt("type", -1);
        info.url = optString(o, "url");
        info.src = optString(o, "src");
        info.title = optString(o, "title");
    }

    // obj: "1" when the contract must be agreed to, else "0"
    public static boolean checkContract(Context context, String gcode, NetworkConnection.ForResultObject result)
    {
        JSONObject answer = call(context, "checkContract", params("gcode", gcode));
        if (!isOK(answer))
            return false;

        // A missing "agree" gives "0".
        result.obj = answer.optString("agree", "0");
        return true;
    }

    //////////////////////////////////////////////
    // Pages, articles, search

    // Pages (pageName set, cno and totalCount negative) then articles (no pageName, cno >= 0)
    public static boolean getNewspaperPageList(Context context, ArrayList<ArticleInfo> list, String gcc, long publishDate)
    {
        // day() sends only the calendar day of publishDate, so any two times within one day give
        // the same date field.
        JSONObject answer = call(context, "pageList", params("gcc", gcc, "date", day(publishDate)));
        if (!isOK(answer))
            return false;

        // Pages are appended before articles, so callers can tell them apart by order as well as
        // by their fields.
        articles(answer.optJSONArray("pages"), list);
        articles(answer.optJSONArray("articles"), list);
        return true;
    }

    // operator 0: all words, 1: any word; page from 1
    public static boolean searchArticle(Context context, ArrayList<ArticleInfo> list, String gcc, long publishDate, String keyword, int operator, int page)
    {
        // A null keyword drops its field; numbers go out as text, e.g. operator 1 as "1".
        JSONObject answer = call(context, "search", params("gcc", gcc, "date", day(publishDate), "keyword", keyword,
                "operator", operator, "page", page, "count", GlobalVariables.LIST_ITEMS_PER_PAGE));
        if (!isOK(answer))
            return false;

        articles(answer.optJSONArray("articles"), list);
        // A trailer row after the results carries the server's totalCount and the search words.
        ArticleInfo trailer = new ArticleInfo();
        trailer.totalCount = answer.optInt("totalCount");
        trailer.searchList = new ArrayList<>();
        JSONArray words = answer.optJSONArray("searchList");
        for (int i = 0; words != null && i < words.length(); i++)
            trailer.searchList.add(words.optString(i));
        list.add(trailer);
        return true;
    }

    static void articles(JSONArray rows, List<ArticleInfo> list)
    {
        for (int i = 0; rows != null && i < rows.length(); i++)
        {
            JSONObject o = rows.optJSONObject(i);
            ArticleInfo info = new ArticleInfo();
            // Missing numbers default to -1 so they can be told apart from real zeros; missing
            // text becomes null.
            info.cno = o.optLong("cno", -1);
            info.udno = o.optLong("udno", -1);
            info.subject = optString(o, "subject");
            info.content = optString(o, "content");
            info.sct = optString(o, "sct");
            info.sctName = optString(o, "sctName");
            info.gcc = optString(o, "gcc");
            info.nct = optString(o, "nct");
            info.nctName = optString(o, "nctName");
            info.keyword = optString(o, "keyword");
            info.publishDate = o.optLong("publishDate", -1);
            info.imageWidth = o.optInt("imageWidth", -1);
            info.imageHeight = o.optInt("imageHeight", -1);
            info.fileSize = o.optInt("fileSize", -1);
            info.pageNo = o.optInt("pageNo", -1);
            info.pageName = optString(o, "pageName");
            info.imagePath = optString(o, "imagePath");
            info.imageName = optString(o, "imageName");
            info.imageList = optString(o, "imageList");
            info.url = optString(o, "url");
            // poly arrives as comma-separated text with spaces around values trimmed, e.g. "3,
            // 15,9" becomes [3, 15, 9]; empty text leaves poly null.
            String poly = optString(o, "poly");
            if (poly != null && poly.length() > 0)
            {
                info.poly = new ArrayList<>();
                for (String value : poly.split(","))
                    info.poly.add(Integer.parseInt(value.trim()));
            }
            list.add(info);
        }
    }

    //////////////////////////////////////////////
    // Scraps: rows, then a trailer row with the total and every udno

    static boolean scraps(JSONObject answer, ArrayList<ArticleInfo> list)
    {
        // On a bad answer the list is left as it was, with no trailer added.
        if (!isOK(answer))
            return false;

        articles(answer.optJSONArray("scraps"), list);
        ArticleInfo trailer = new ArticleInfo();
        // totalCount is the server's total, which may be larger than the number of rows on this
        // page.
        trailer.totalCount = answer.optInt("totalCount");
        trailer.scrapList = new ArrayList<>();
        JSONArray udnos = answer.optJSONArray("scrapList");
        for (int i = 0; udnos != null && i < udnos.length(); i++)
            trailer.scrapList.add(udnos.optLong(i));
        list.add(trailer);
        return true;
    }

    // The scraps with these udnos (comma separated)
    public static boolean getScrapList(Context context, ArrayList<ArticleInfo> list, String udnoList)
    {
        // Example: udnoList "5,9" asks for scraps 5 and 9.
        return scraps(call(context, "scrapList", params("udno", udnoList)), list);
    }

    // One page of the folder's scraps, newest first
    public static boolean getScrapList(Context context, ArrayList<ArticleInfo> list, String gcode, int folderNo, int page, int count)
    {
        return scraps(call(context, "scrapList", params("gcode", gcode, "folderNo", folderNo, "page", page, "count", count)), list);
    }

    // With returnList, the list gets the first page of the scraps left
    public static boolean removeScrap(Context context, ArrayList<ArticleInfo> list, int folderNo, boolean returnList, Long... udno)
    {
        // Joins the udnos with commas, e.g. 4, 7 and 12 give "4,7,12".
        StringBuilder udnoList = new StringBuilder();
        for (Long value : udno)
        {
            if (udnoList.length() > 0)
                udnoList.append(",");
            udnoList.append(value);
        }

        JSONObject answer = call(context, "removeScrap", params("udno", udnoList.toString(), "folderNo", folderNo,
                "count", GlobalVariables.LIST_ITEMS_PER_PAGE));
        // Without returnList only the answer code matters, and list is not touched.
        if (!returnList)
            return isOK(answer);
        return scraps(answer, list);
    }

    // Stores a scrap; imagePath is a cropped image file sent along. With returnList, the list gets the
    // first page of the scraps (the new one first)
    public static boolean sendScrapData(Context context, ArrayList<ArticleInfo> list, boolean returnList, String subject, String gcc,
                                        long cno, int imageWidth, int imageHeight, int pageNo, int folderNo, String folderType,
                                        String imagePath, ArrayList<Integer> poly, String keyword)
    {
        // Same comma joining as in removeScrap; a null poly sends an empty string, which params
        // keeps because it is not null.
        StringBuilder polyText = new StringBuilder();
        for (int i = 0; poly != null && i < poly.size(); i++)
        {
            if (i > 0)
                polyText.append(",");
            polyText.append(poly.get(i));
        }

        // imagePath becomes send's filePath, so a non-null path makes this a file upload and null
        // a plain form post.
        JSONObject answer = call(context, "sendScrap", params("subject", subject, "gcc", gcc, "cno", cno,
                "imageWidth", imageWidth, "imageHeight", imageHeight, "pageNo", pageNo, "folderNo", folderNo,
                "folderType", folderType, "poly", polyText.toString(), "keyword", keyword,
                "count", GlobalVariables.LIST_ITEMS_PER_PAGE), imagePath);
        if (!returnList)
            return isOK(answer);
        return scraps(answer, list);
    }
}
