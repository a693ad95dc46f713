/*
 * Turns a share request into an intent to start: it creates a Share from a ShareConfig, gets a
 * referral code and share URL for it, hands the share to the EventDispatcher, stores it in
 * SharedPreferences and starts GIF creation for the config's recording. The public share methods
 * post this work to a handler and then start the built intent. They then submit a ShareInitiated
 * request for whatever the ShareStore returns as latest. Stored shares live under one key as a
 * string set of serialized JSON, and each upsert rewrites the whole set. Dispatcher callbacks mark
 * shares submitted and save them again. The chooser's picked package is also recorded here, and
 * package cache refreshes are throttled.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds share intents with a referral link and the recorded GIF, and keeps the shares in
 * SharedPreferences. It also keeps which app the user picked from the chooser.
 */
class SharingManager
    implements EventDispatcher.ShareListener, EventDispatcher.ShareNotifier, ShareReceiver.ShareCallback {
  /**
   * Package name fragments per channel. A resolved activity matches when its package name contains
   * any fragment, so short fragments such as "gm" or "mail" can match many packages.
   */
  private static final List<String> facebookPackages = new ArrayList<>();
  private static final List<String> emailPackages = new ArrayList<>();
  private static final List<String> smsPackages = new ArrayList<>();
  private static final List<String> twitterPackages = new ArrayList<>();

  /**
   * Static and mutable, so the tagline is shared by every instance and is read each time share
   * text is built.
   */
  private static String shareTagline = "No way you'll beat my score";

  private final Context context;
  private final ShareStore shareStore;
  private final GifCreator gifCreator;
  private final RecordingLoader recordingLoader;
  private final EventSerializer serializer;
  private final EventDispatcher eventDispatcher;
  private final Handler handler;
  private final SharedPreferences sharePreferences;

  /**
   * Set by onShareSelected from the chooser callback and null until a pick is reported.
   */
  @Nullable
  private String selectedPackage;

  /**
   * Time of the last package cache refresh, as read from TimeSource.now(). It stays 0 until the
   * first refresh.
   */
  private long lastPackageRefreshTime = 0L;

  /**
   * Supplies the extra labeled targets for the email chooser and counts picked apps.
   */
  private PackageCache packageCache;

  static {
    // Facebook
    facebookPackages.add("facebook.orca");
    facebookPackages.add("facebook.mlite");

    // Email
    emailPackages.add("email");
    emailPackages.add("mail");
    emailPackages.add("gm");
    emailPackages.add("outlook");
    emailPackages.add("k9");

    // SMS
    smsPackages.add("messaging");
    smsPackages.add("mms");
    smsPackages.add("sms");
    smsPackages.add("conversations");

    // Twitter
    twitterPackages.add("twitter");
  }

  public SharingManager(
      Context context,
      ShareStore shareStore,
      GifCreator gifCreator,
      RecordingLoader recordingLoader,
      EventDispatcher eventDispatcher,
      EventSerializer serializer,
      PackageCache packageCache) {
    this.context = context;
    this.serializer = serializer;
    this.shareStore = shareStore;
    this.gifCreator = gifCreator;
    this.recordingLoader = recordingLoader;
    this.eventDispatcher = eventDispatcher;
    this.eventDispatcher.addShareListener(this);
    this.eventDispatcher.addShareNotifier(this);
    // All stored shares live under a single key in this private preferences file.
    sharePreferences = context
        .getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE);
    // Share work posted to this handler runs in posting order, off the caller's thread.
    handler = Utils.createHandler("ShareThread");
    this.packageCache = packageCache;
  }

  public static String getShareTagline() {
    return shareTagline;
  }

  /**
   * Affects later shares from every instance, because withTagline and toHtmlLink read the tagline
   * when each intent is built.
   */
  public static void setShareTagline(String tagline) {
    shareTagline = tagline;
  }

  @Nullable
  String getSelectedPackage() {
    return selectedPackage;
  }

  void setSelectedPackage(@Nullable String packageName) {
    this.selectedPackage = packageName;
  }

  /**
   * Queues the work behind any share building already posted to the same handler.
   */
  void post(Runnable runnable) {
    handler.post(runnable);
  }

  /**
   * Shares a GIF.
   *
   * @param shareConfig Config of the share to be made.
   * @param sharingUrlPath The path of the share URL.
   */
  public void share(
      @Nullable final ShareConfig shareConfig,
      @NonNull final String sharingUrlPath) {
    // Stamped before posting, so the timing recorded in ShareActivity includes the wait on the
    // handler queue.
    ShareActivity.fullShareTime = System.nanoTime();
    handler.post(new Runnable() {
      @Override
      public void run() {
        long t = System.nanoTime();
        Intent shareIntent = buildShareIntent(shareConfig, sharingUrlPath);
        context.startActivity(shareIntent);
        // Reports the share the ShareStore returns as latest; the share built above is not passed
        // here directly.
        Garlador.submitRequest(ShareInitiated.create(
            Garlador.getActivityTracker().getUserId(),
            shareStore.getLatest().getShareId()));
        Logger.logTiming("SharingManager.share", t);
      }
    });
  }

  /**
   * A null config becomes a default ShareConfig. The share gets its referral code and URL, is
   * submitted and saved, and GIF creation starts asynchronously. The GIF's future path becomes a
   * content URI. The result opens ShareActivity with the email chooser and the share id as extras.
   */
  @NonNull
  Intent buildShareIntent(
      @Nullable ShareConfig config,
      @NonNull String sharingUrlPath) {
    if (config == null) {
      config = new ShareConfig();
    }

    Share share = config.createShare();

    // Must run before submit and save, since it sets the referral code and storeShares drops
    // shares without one.
    Uri shareUri = buildShareUri(share, sharingUrlPath);
    eventDispatcher.submitShare(share);
    saveShare(share);

    // The GIF is written in the background, so the URI may name a file that does not exist yet
    // when the intent is built.
    File gif = createShareGif(config, share);
    Uri uri = toContentUri(gif);

    final String shareUrl = shareUri.toString();
    Intent simpleShareIntent = buildEmailIntent(
        uri,
        withTagline(shareUrl),
        toHtmlLink(shareUrl),
        shareUrl,
        share.getShareId());
    // The chooser is not started here; ShareActivity receives it as an extra.
    Intent intent = new Intent(context, ShareActivity.class);
    intent.putExtra("EXTRA_SHARE_INTENT", simpleShareIntent);
    intent.putExtra("EXTRA_SHARE_ID", share.getShareId());
    // The new-task flag is set only below API 24.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  /**
   * Same flow as share, but the intent is limited to installed apps matching the whitelist; json
   * is passed on as the share URL path.
   */
  private void shareToChannels(
      @Nullable final ShareConfig config, final String json, @NonNull final List<String> packageWhiteList) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        long t = System.nanoTime();
        Intent shareIntent = buildChannelsIntent(config, json, packageWhiteList);
        context.startActivity(shareIntent);
        Garlador.submitRequest(ShareInitiated.create(
            Garlador.getActivityTracker().getUserId(),
            shareStore.getLatest().getShareId()));
        Logger.logTiming("SharingManager.shareToChannels", t);
      }
    });
  }

  @NonNull
  Intent buildChannelsIntent(
      @Nullable ShareConfig config,
      @NonNull final String sharingUrlPath,
      @NonNull final List<String> packageWhiteList) {
    if (config == null) {
      config = new ShareConfig();
    }

    Share share = config.createShare();

    Uri shareUri = buildShareUri(share, sharingUrlPath);
    PackageManager packageManager = context.getPackageManager();

    // Builds the URI from the recording's GIF path without starting GIF creation; creation starts
    // only once a matching app is known.
    Uri uri = toContentUri(Utils.getGifFile(context, config.getRecordingId()));

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    final String shareUrl = shareUri.toString();
    // The first whitelist fragment is used as the app name for the read grant in fillIntentExtras;
    // an empty list gives null, which becomes "".
    String preferred = packageWhiteList.size() > 0 ? packageWhiteList.get(0) : null;
    fillIntentExtras(shareIntent, uri, withTagline(shareUrl), toHtmlLink(shareUrl), shareUrl, preferred);
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Null means no resolved activity matched any fragment. For example, with fragments "sms" and
    // "mms", a package named com.example.sms.app matches.
    List<Intent> shareActivities = filterShareActivities(packageManager, shareIntent, packageWhiteList);

    // If no installed app matches, this falls back to the general share flow. That flow creates
    // and saves its own share, so this one is submitted, saved and given its GIF only after.
    if (shareActivities == null) {
      return buildShareIntent(config, sharingUrlPath);
    }
    eventDispatcher.submitShare(share);
    saveShare(share);
    createShareGif(config, share);

    // The first match becomes the chooser's main target and the rest become initial intents. With
    // one match, the array is empty and that match's own intent is returned, so no chooser is
    // shown. With three matches, the chooser is returned with two extra targets.
    Intent chooser = Intent.createChooser(shareActivities.get(0), "Share GIF");
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent shareIntentChooser = shareActivities.remove(0);

    Parcelable[] array = shareActivities.toArray(new Parcelable[shareActivities.size()]);
    if (array.length != 0) {
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
      shareIntentChooser = chooser;
    }

    return shareIntentChooser;
  }

  public void shareToFacebook(
      @Nullable ShareConfig shareConfig,
      @NonNull String sharingUrlPath) {
    shareToChannels(shareConfig, sharingUrlPath, facebookPackages);
  }

  public void shareToTwitter(@Nullable ShareConfig config, String json) {
    shareToChannels(config, json, twitterPackages);
  }

  public void shareToSms(@Nullable ShareConfig config, String json) {
    shareToChannels(config, json, smsPackages);
  }

  public void shareToEmail(@Nullable ShareConfig config, String json) {
    shareToChannels(config, json, emailPackages);
  }

  /**
   * Each call takes the next referral code from the ShareStore, so every built share uses one
   * code. The host comes from the garlador_host string resource.
   */
  private Uri buildShareUri(Share share, String sharingUrlPath) {
    ReferralCode code = shareStore.nextReferralCode();
    share.setReferralCode(code);
    String garladorHost = context.getResources().getString(R.string.garlador_host);
    return share.buildShareUrl(code, garladorHost, sharingUrlPath);
  }

  /**
   * The base intent is ACTION_SENDTO with a bare mailto: URI, so the chooser's own list is mail
   * handlers. Each cached package is added ahead of them as an explicitly targeted, labeled
   * intent.
   */
  private Intent buildEmailIntent(Uri uri, String shareContentText, String shareContentHTML, String shareContentSubt, String id) {
    long tChooser = System.nanoTime();

    Intent intent = new Intent();
    fillIntentExtras(intent, uri, shareContentText, shareContentHTML, shareContentSubt, "");
    intent.setAction(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:"));

    // A chooser that reports the selected target is only available from API 22 on.
    Intent chooserIntent;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      Intent selectedReceiverIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
      selectedReceiverIntent.putExtra("EXTRA_SHARE_ID", id);

      // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses one PendingIntent, and
      // the newest share id replaces the earlier extra.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, selectedReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      chooserIntent = Intent.createChooser(intent, "Share GIF", pendingIntent.getIntentSender());
    } else {
      chooserIntent = Intent.createChooser(intent, "Share GIF");
    }

    // A linked set keeps the package cache's order for the extra chooser targets.
    Set<LabeledIntent> labeledIntents = new LinkedHashSet<>();
    List<CachedPackage> cachedPackages = packageCache.getCachedPackages();
    for (CachedPackage pack: cachedPackages) {
      String packageName = pack.getPackageName();

      Intent targetedIntent = fillIntentExtras(null, uri, shareContentText, shareContentHTML, shareContentSubt, packageName);
      targetedIntent.setComponent(new ComponentName(packageName, pack.getActivityName()));

      labeledIntents.add(new LabeledIntent(targetedIntent, packageName, pack.getLabel(), pack.getIcon()));
    }

    LabeledIntent[] extraIntents = labeledIntents.toArray(
        new LabeledIntent[labeledIntents.size()]);

    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

    Logger.logTiming("getChooserIntent", tChooser);
    return chooserIntent;
  }

  /**
   * Returns null rather than an empty list when nothing matches, and callers use null to take the
   * fallback flow. Each match yields a clone of the share intent pinned to that package and
   * activity. Entries without activityInfo are ignored.
   */
  private List<Intent> filterShareActivities(PackageManager packageManager, Intent shareIntent, List<String> packageFilters) {
    List<ResolveInfo> listApps = packageManager.queryIntentActivities(shareIntent, 0);

    List<HashMap<String, String>> resInfos = new ArrayList<>();
    for (ResolveInfo resolveInfo : listApps) {
      if(resolveInfo.activityInfo != null) {
        boolean filterFound = false;
        for (String filter : packageFilters) {
          if (resolveInfo.activityInfo.packageName.contains(filter)) {
            filterFound = true;
            break;
          }
        }

        if (filterFound) {
          HashMap<String, String> info = new HashMap<>();
          info.put("packageName", resolveInfo.activityInfo.packageName);
          info.put("className", resolveInfo.activityInfo.name);
          resInfos.add(info);
        }
      }
    }

    if (resInfos.isEmpty()) {
      return null;
    }
    // create an Intent for each matching package.
    List<Intent> intentList = new ArrayList<>();
    for (HashMap<String, String> resInfo : resInfos) {
      Intent intent = (Intent) shareIntent.clone();
      intent.setPackage(resInfo.get("packageName"));
      intent.setClassName(resInfo.get("packageName"), resInfo.get("className"));
      intentList.add(intent);
    }
    return intentList;
  }

  @Nullable
  private File createShareGif(@NonNull ShareConfig shareConfig, @NonNull Share share) {
    String recordingId = shareConfig.getRecordingId();
    RecordingConfig recordingConfig = new RecordingConfig().id(recordingId);
    Recording recording = recordingLoader.loadRecording(recordingConfig);
    gifCreator.createGifAsync(recording, shareConfig, share, eventDispatcher);
    return Utils.getGifFile(context, recordingId);
  }

  /**
   * A null file, or a NullPointerException from getUriForFile, yields null. fillIntentExtras then
   * makes a text/plain share without an attachment.
   */
  @Nullable
  private Uri toContentUri(File gif) {
    Uri contentUri = null;
    // gif could be null!
    if (gif != null) {
      String authority = getAuthority();
      try {
        contentUri = GarladorFileProvider.getUriForFile(context, authority, gif);
      } catch (NullPointerException e) {
        Logger.error("Application is misconfigured, there's no file provider "
            + "declared with the expected authority '%s'. If using Unity, make sure "
            + "the AndroidManifest.xml is updated by clicking \"Save changes\" in "
            + "the Garlador configuration.", authority);
        Logger.error(e);
      }
    }
    return contentUri;
  }

  private String withTagline(String shareUrl) {
    return getShareTagline() + "\n" + shareUrl;
  }

  private String toHtmlLink(String shareUrl) {
    String simplifiedUrl = shareUrl.replaceFirst("[a-z]+://", "");
    return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>",
        getShareTagline(), shareUrl, simplifiedUrl);
  }

  /**
   * For one exact package name, a fresh text-only intent is built, discarding the passed intent
   * and the attachment. Otherwise the given intent, or a new ACTION_SEND, gets the text and HTML.
   * With a URI it also gets the MIME type from the content resolver, the stream extra and a read
   * flag, and read access is granted to app. Without a URI the type is text/plain.
   */
  private Intent fillIntentExtras(
      @Nullable Intent intent, @Nullable Uri uri, String shareContentText,
      String shareContentHTML, String shareContentSubt, @Nullable String app) {
    app = app != null ? app : "";
    if (app.equals("com.Slack")) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, shareContentText);
      intent.setType("text/plain");
    } else {
      intent = intent != null ? intent : new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, shareContentText);
      intent.putExtra(Intent.EXTRA_HTML_TEXT, shareContentHTML);
      if (uri != null) {
        intent.setType(context.getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(app, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        intent.setType("text/plain");
      }
    }
    return intent;
  }

  /**
   * Returns the authority of this application's file provider.
   */
  private String getAuthority() {
    // For example, "com.example.game.garlador_file_provider". It must match the provider authority
    // in the manifest.
    return context.getPackageName() + ".garlador_file_provider";
  }

  // STORED SHARES =========================================================================================

  public void saveShare(@Nullable Share share) {
    if (share != null) {
      upsertShare(share);
    }
  }

  /**
   * Replaces the stored entry with the same share id, looking only at entries that have a referral
   * code, or appends the share, then rewrites the whole set. Because storeShares keeps only shares
   * with a referral code, a share without one is never persisted.
   */
  private void upsertShare(Share share) {
    List<Share> stored = loadShares();
    boolean found = false;
    for (int i = 0; i < stored.size(); ++i) {
      if (stored.get(i).getReferralCode() != null &&
          stored.get(i).getShareId().equals(share.getShareId())) {
        found = true;
        stored.set(i, share);
        break;
      }
    }

    if (!found) {
      stored.add(share);
    }

    storeShares(stored);
  }

  /**
   * Preference string sets are unordered, so the list order is arbitrary. Entries that fail to
   * parse or deserialize to null are skipped, and a missing key gives an empty list.
   */
  private List<Share> loadShares() {
    Set<String> shareSet =
        sharePreferences.getStringSet("garlador-shares", Collections.<String>emptySet());

    List<Share> storedShares = new ArrayList<>();

    for (String shareJson : shareSet) {
      try {
        Share share = serializer.deserialize(shareJson, Share.class);
        if (share != null) {
          storedShares.add(share);
        }
      } catch (JsonParseException e) {
        Logger.error("Local share JSON was malformed, skipping it");
      }
    }

    return storedShares;
  }

  /**
   * Null writes nothing, while an empty list overwrites the key with an empty set. apply()
   * persists the set asynchronously.
   */
  private void storeShares(@Nullable List<Share> shares) {
    if (shares != null) {
      Set<String> jsonSet = new HashSet<>();
      for (Share share : shares) {
        if (share.getReferralCode() != null) {
          jsonSet.add(serializer.serialize(share));
        }
      }
      sharePreferences.edit()
          .putStringSet("garlador-shares", jsonSet)
          .apply();
    }
  }

  // ================================================================================ GET SHARES

  public List<Share> getShares(
      @Nullable final Garlador.ShareCallback userCallback,
      @Nullable Garlador.ShareFilter filter) {
    // The filtered list is returned at once. The callback runs later with whatever the dispatcher
    // reports, and an empty result uploads nothing and never calls it.
    List<Share> shares = loadShares();
    List<Share> acceptedShares = new ArrayList<>();

    if (filter != null) {
      // accepted?
      for (Share share : shares) {
        try {
          if (filter.accept(share)) {
            acceptedShares.add(share);
          }
        } catch (RuntimeException e) {
          // Exceptions from user filter code are rethrown wrapped in WrappedException.
          throw new WrappedException(e);
        }
      }
    } else {
      acceptedShares.addAll(shares);
    }

    if (acceptedShares.size() > 0) {
      uploadShares(acceptedShares, userCallback);
    }

    return acceptedShares;
  }

  private void uploadShares(
      List<Share> shares, final Garlador.ShareCallback userCallback) {
    // Shares the dispatcher returns are upserted before the user callback sees them.
    eventDispatcher.submitShares(shares, new Garlador.ShareCallback() {
      @Override
      public void shares(@NonNull List<Share> shares) {
        saveAndNotify(shares, userCallback);
      }
    });
  }

  private void saveAndNotify(
      List<Share> shares, final Garlador.ShareCallback userCallback) {
    // Each upsert reads and rewrites the full preference set, so saving n shares does n full
    // rewrites.
    for (Share share : shares) {
      upsertShare(share);
    }

    if (userCallback != null) {
      try {
        userCallback.shares(shares);
      } catch (RuntimeException e) {
        throw new WrappedException(e);
      }
    }
  }

  // ================================================================================ REMOVE SHARES

  public void removeShares(Garlador.ShareFilter filter) {
    // Keeps only the shares the filter rejects, so a filter that accepts everything leaves an
    // empty set. Filter exceptions are not wrapped here.
    List<Share> toRemove = loadShares();
    List<Share> toKeep = new ArrayList<>();
    for (Share share : toRemove) {
      boolean accepted = filter.accept(share);
      if (!accepted) {
        toKeep.add(share);
      }
    }
    storeShares(toKeep);
  }

  // ================================================================================ Share listeners

  @Override
  public void onSharesChanged(List<Share> shares) {
    markSharesUploaded(shares);
  }

  @Override
  public void onGifReady(File file, Share share) {
    saveGifForShare(file, share);
  }

  @Override
  public void onSharesReady(List<Share> shares) {
    markSharesUploaded(shares);
  }

  // ================================================================================ HELPERS

  private void markSharesUploaded(List<Share> shares) {
    // Setting submitted before saving keeps uploadPendingShares from sending these shares again.
    for (Share share : shares) {
      share.setSubmitted(true);
    }
    saveAndNotify(shares, null);
  }

  void saveGifForShare(File file, Share share) {
    // The sorted list is trimmed from the front until one .gif remains. The new file is then moved
    // in as <shareId>.gif, so at most two remain. With three existing GIFs, two are deleted.
    File saveDir = Utils.getGifDirectory(context);
    File[] shareFiles = saveDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(".gif");
      }
    });
    List<File> files = new ArrayList<>(Arrays.asList(shareFiles));

    files = Utils.sortByLastModified(files, true);
    while (files.size() >= 2) {
      File toDelete = files.remove(0);
      boolean success = toDelete.delete();
      if (!success) {
        Logger.warn("Failed to delete file: %s", toDelete.getAbsolutePath());
      }
    }

    file.renameTo(new File(saveDir.getAbsolutePath() + "/" + share.getShareId() + ".gif"));
  }

  void restoreSharesFromFiles() {
    File saveDir = Utils.getGifDirectory(context);
    // Each .gif is treated as named by a share id and is resubmitted with its stored share. When
    // none is stored, a new Share gets a ReferralCode built from that id. Shares are reloaded for
    // every file, and the last match wins.
    for (File file : saveDir.listFiles()) {
      String filename = file.getName();
      if (filename.endsWith(".gif")) {
        String shareId = filename.replace(".gif", "");
        Share share = null;
        List<Share> shares = loadShares();
        for (Share s : shares) {
          if (s.getShareId().equals(shareId)) {
            share = s;
          }
        }

        if (share == null) {
          share = new Share();
          share.setReferralCode(new ReferralCode(null, shareId, sharePreferences));
        }

        eventDispatcher.submitGif(context, file, share);
      }
    }
  }

  /**
   * Resubmits every stored share whose submitted flag is still false. The flag is set later, in
   * the dispatcher callbacks, through markSharesUploaded.
   */
  void uploadPendingShares() {
    List<Share> shares = loadShares();
    for (Share share : shares) {
      if (!share.getSubmitted()) {
        eventDispatcher.submitShare(share);
      }
    }
  }

  void maybeRefreshPackages() {
    // 5 * 60 * 1000 = 300000 ms between refreshes. With lastPackageRefreshTime at 0, the first call
    // refreshes as long as now() is at least 300000.
    if ((TimeSource.now()) - lastPackageRefreshTime >= 5 * 60 * 1000L) {
      packageCache.refreshAll();
      lastPackageRefreshTime = TimeSource.now();
    }
  }

  @Override
  public void onShareSelected(String packageName, String className) {
    // Keeps the picked package for the share result, and counts the picked app and activity in
    // the package cache.
    setSelectedPackage(packageName);
    packageCache.queueIncrement(packageName, className);
  }
}
