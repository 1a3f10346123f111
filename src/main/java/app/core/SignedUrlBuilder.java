/*
 * Produces hash-signed URLs and parameter sets for application entries. Each build method asks
 * HashParamsBuilder for a pair, passes its second value as the timestamp and its first as the
 * hash, then formats a URL through AppUtils or wraps the values in SignedParams. Batch signing
 * hands a list of applications to an AppHashRequest.
 */
package app.core;

import androidx.core.util.Pair;

import app.data.AppHashItem;
import app.data.MenuItem2;
import app.hash.HashParamsBuilder;
import app.menu.MenuEntryType;
import app.sync.AppHashRequest;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignedUrlBuilder {

  /**
   * Plain holder for one signed request; toMap exposes its five values under their field names.
   */
  public static class SignedParams {
    public String url;
    public String uid;
    public String gid;
    public String timestamp;
    public String hash;

    public SignedParams(String url, String uid, String gid, String timestamp, String hash) {
      this.url = url;
      this.uid = uid;
      this.gid = gid;
      this.timestamp = timestamp;
      this.hash = hash;
    }

    public Map<String, String> toMap() {
      Map<String, String> map = new HashMap<>();
      map.put("url", url);
      map.put("uid", uid);
      map.put("gid", gid);
      map.put("timestamp", timestamp);
      map.put("hash", hash);

      return map;
    }
  }

  /**
   * Keeps only entries whose type is AppItem and casts them to RApplication, so AppItem entries
   * must be RApplication instances; all of them are then signed in one request.
   */
  public static void signAllItems(List<AppHashItem> items, Long headSeq, String headHash) throws HashRequestException {
    List<RApplication> apps = new ArrayList<>();
    for(MenuItem2 item : items) {
      if (item.getNmiType() == MenuEntryType.AppItem) {
        apps.add((RApplication)item);
      }
    }
    
    signAll(apps, headSeq, headHash);
  }

  /**
   * Returns the same list object it received.
   */
  public static List<RApplication> signAll(List<RApplication> fwdItems, Long headSeq, String headHash) throws HashRequestException {
    new AppHashRequest(fwdItems, headSeq, headHash).execute();
    return fwdItems;
  }

  /**
   * Stores the signed URL on the application as well as returning it.
   */
  public static String buildSignedUrl(RApplication app, String uid, String gid, Long headSeq, String headHash) throws HashRequestException {

    Pair<String,String> timestampAndHash = new HashParamsBuilder(app, uid, gid, headSeq, headHash).build();

    String signedUrl = AppUtils.buildApplicationUrl(app, uid, gid, timestampAndHash.second, timestampAndHash.first) ;
    app.setUrlWithHash(signedUrl);
    return signedUrl;
  }

  /**
   * Like buildSignedUrl but for a sub-item; the item's signed URL replaces the one stored on the
   * application.
   */
  public static String buildSignedItemUrl(AppSubItem item, RApplication app, String uid, String gid, Long headSeq, String headHash) throws HashRequestException {

    Pair<String,String> timestampAndHash = new HashParamsBuilder(app, uid, gid, headSeq, headHash).build();

    String signedUrl = AppUtils.buildItemUrl(item, app, uid, gid, timestampAndHash.second,timestampAndHash.first);
    app.setUrlWithHash(signedUrl);
    return signedUrl;
  }

  /**
   * Returns the shift URL without storing it on the application.
   */
  public static String buildTimedUrl(long flexShiftId, boolean shiftFromFavorite, RApplication app, String uid, String gid, Long headSeq, String headHash) throws HashRequestException {
    Pair<String,String> timestampAndHash = new HashParamsBuilder(app, uid, gid, headSeq, headHash).build();
    return AppUtils.buildFlexShiftUrl(flexShiftId, shiftFromFavorite, app, uid, gid, timestampAndHash.second, timestampAndHash.first);
  }

  /**
   * With no item, the application's viewer XML URL is used; otherwise the item's own URL.
   */
  private static SignedParams buildSignedParams(AppSubItem item, RApplication app, String uid, String gid, String timestamp, String hash) {
    String url = (item == null) ? app.getViewer_xml_url() : item.getUrl() ;
    SignedParams p =  new SignedParams(url, uid, gid, timestamp, hash);
    return p;
  }

  public static SignedParams createSignedParams(AppSubItem item, RApplication app, String uid, String gid, Long headSeq, String headHash) throws HashRequestException {
    Pair<String, String> timestampAndHash = new HashParamsBuilder(app, uid, gid, headSeq, headHash).build();
    return buildSignedParams(item, app, uid, gid, timestampAndHash.second, timestampAndHash.first);
  }

}
