/*
 * Loads or creates a pack on a background task, then binds it to a four-column grid where each
 * slot holds a sticker whose bitmap goes into the bitmap cache. In an editable pack, a trailing
 * empty slot and default stickers open a file picker. The picked file is copied into the cache
 * directory and turned into a sticker that either takes the slot's place and weight or goes after
 * the others. After each add, the pack is reloaded from the store, the grid is rebuilt and the
 * result reports the change. Every read or rebuild of items in this class holds its lock, because
 * background tasks read it too.
 */
package alpha.sticker.maker;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.BitmapCache;
import alpha.draw.store.BitmapTools;
import alpha.draw.store.ConversionLimits;
import alpha.draw.store.ImageFileUtils;
import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.StickerPayload;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.sticker.pixel.AddStickerPackActivity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.drarevio.DrareVioStickerAdapter;
import app.drarevio.StickerItem;
import app.drarevio.StickerTouchCallback;
import mime.FileMimeInfo;
import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The pack screen: shows a pack (tray icon, name, publisher) and its stickers, lets them be dragged
 * into another order, adds stickers from image, GIF, WebP and video files, and sends the pack to
 * WhatsApp. Opened with sticker_pack_identifier (and is_editable), or with sticker_pack_name and
 * sticker_pack_publisher for a new pack; import-image-or-video-file-path (with -tags) adds that file.
 * The result carries edit-pack-dirty-changes and edited-pack-identifier.
 */
public class DrareVioActivity extends AddStickerPackActivity implements StickerItem.OnPositionClickListener {
  /**
   * Request code that onActivityResultSupport matches to tell a picked file from other results.
   */
  private static final int PICK_FILE = 1;

  private final List<StickerItem> items = new ArrayList<>();
  private StickerPack pack;
  private boolean editable;
  private DrareVioStickerAdapter adapter;
  private ImageView trayImage;
  private TextView packName;
  private TextView packPublisher;
  private RecyclerView stickerList;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_drarevio);
    trayImage = findViewById(R.id.tray_image);
    packName = findViewById(R.id.pack_name);
    packPublisher = findViewById(R.id.pack_publisher);
    stickerList = findViewById(R.id.sticker_list);
    Button addToWhatsApp = findViewById(R.id.add_to_whatsapp_button);
    addToWhatsApp.setOnClickListener(v -> addStickerPack(pack.identifier, pack.name));

    Intent intent = getIntent();
    String newName = intent.getStringExtra("sticker_pack_name");
    // A new pack (a name given) is always editable; an existing one is editable unless is_editable
    // is false.
    editable = newName != null || intent.getBooleanExtra("is_editable", true);
    adapter = new DrareVioStickerAdapter(items, this, editable);
    stickerList.setLayoutManager(new GridLayoutManager(this, 4));
    stickerList.setAdapter(adapter);
    if (editable) {
      // Only editable packs can be reordered by dragging.
      new ItemTouchHelper(new StickerTouchCallback(adapter)).attachToRecyclerView(stickerList);
    }

    String file = intent.getStringExtra("import-image-or-video-file-path");
    String[] tags = intent.getStringArrayExtra("import-image-or-video-tags");
    // Creating or loading the pack uses the store, so it runs on a background task, and the grid
    // is bound on the UI thread afterwards.
    BaseActivity.ActivityAsyncTask.factory.create(this).execute(() -> {
      AppExecutors store = AppExecutors.getInstance();
      StickerPack loaded;
      if (newName != null) {
        loaded = store.createPack(this, newName, intent.getStringExtra("sticker_pack_publisher"));
      } else {
        loaded = store.loadPack(this, intent.getStringExtra("sticker_pack_identifier"));
      }
      // showPack is posted before the import starts, and the import reloads and rebinds the pack
      // itself when it ends.
      runOnUiThread(() -> showPack(loaded, newName != null));
      if (file != null) {
        // Position -1 matches no slot, so an imported file is always appended.
        addStickerFile(loaded, new File(file), tags, -1);
      }
    });
  }

  public StickerPack getPack() {
    return pack;
  }

  /** Binds the pack and one grid slot a sticker, and an empty slot to add one while there is room. */
  private void showPack(StickerPack loaded, boolean created) {
    pack = loaded;
    packName.setText(pack.name);
    packPublisher.setText(pack.publisher);
    trayImage.setImageBitmap(AppExecutors.getInstance().loadStickerBitmap(this, pack.identifier, pack.trayImageFile));
    BitmapCache cache = BitmapCache.getInstance(this);
    synchronized (items) {
      items.clear();
      // Sorted before the loop so grid positions follow the order sortStickers gives.
      pack.sortStickers();
      for (Sticker sticker : pack.getStickers()) {
        StickerItem item = new StickerItem(this);
        item.sticker = sticker;
        item.pack = pack;
        // The item keeps only what putNew returns; the still-sticker path in addStickerFile hands
        // the same kind of value to the store.
        item.imageUri = cache.putNew(AppExecutors.getInstance().loadStickerBitmap(this, pack.identifier, sticker.imageFileName));
        items.add(item);
      }
      // The add slot appears only while the pack has fewer than 30 stickers; for example, 29
      // stickers give 30 slots, and 30 stickers give 30 slots with none for adding.
      if (editable && items.size() < 30) {
        items.add(new StickerItem(this));
      }
    }
    adapter.notifyDataSetChanged();
    if (created) {
      // A newly created pack is reported as changed before any sticker is added.
      markDirty();
    }
  }

  /** Called by the adapter once a moved sticker is stored, off the UI thread. */
  public void onStickerSaved() {
    runOnUiThread(this::markDirty);
  }

  private void markDirty() {
    // Each call replaces the earlier result, so the caller gets the last one set before finishing.
    setResult(RESULT_OK, new Intent().putExtra("edit-pack-dirty-changes", true)
        .putExtra("edited-pack-identifier", pack.identifier));
  }

  /** A click on the empty slot or on a default sticker picks a file for that place. */
  @Override
  public void onPositionClick(int position) {
    StickerItem item;
    synchronized (items) {
      // Read under the lock because addStickerFile reads the list from a background thread.
      item = items.get(position);
    }
    // A click on a sticker that is not a default sticker does nothing; only the empty slot or a
    // default sticker can be replaced.
    if (item.sticker == null || AppExecutors.isDefaultSticker(item.sticker.imageFileName)) {
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
      // The slot is kept in a field because the picker's answer comes back in
      // onActivityResultSupport.
      pickPosition = position;
      launchForResult(pick, PICK_FILE);
    }
  }

  private int pickPosition = -1;

  @Override
  protected void onActivityResultSupport(int requestCode, int resultCode, Intent data) {
    super.onActivityResultSupport(requestCode, resultCode, data);
    if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      // Captured before the task starts, so a later pick or showPack can't change which slot and
      // pack this file goes to.
      int position = pickPosition;
      StickerPack current = pack;
      BaseActivity.ActivityAsyncTask.factory.create(this).execute(() -> {
        // The conversion and metadata readers take a file path, so the content is first copied to
        // a file with a random 20-character name. The copy is deleted on every path.
        File copy = new File(getCacheDir(), ImageFileUtils.randomAlphanumeric(20));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
          byte[] buffer = new byte[8192];
          // Copies 8 KB at a time until the stream ends.
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        } catch (Exception e) {
          Log.e("DrareVioActivity", "cannot read " + uri, e);
          copy.delete();
          runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_message, e.getMessage()), Toast.LENGTH_LONG).show());
          return;
        }
        try {
          // The finally block removes the copy whether the add succeeds, reports its own error or
          // throws.
          addStickerFile(current, copy, null, position);
        } finally {
          copy.delete();
        }
      });
    }
  }

  /**
   * Makes a sticker of a file (still image, GIF, WebP, animated WebP or MP4 video) and stores it in
   * the pack: in place of the default sticker at position, else after the last sticker. Runs off the
   * UI thread; a file that can't be read or converted leaves the pack as it was and shows the error.
   */
  private void addStickerFile(StickerPack target, File file, String[] tags, int position) {
    AppExecutors store = AppExecutors.getInstance();
    Sticker old = null;
    synchronized (items) {
      // A position outside the list leaves old null, so the sticker is appended rather than
      // replacing one.
      if (position >= 0 && position < items.size()) {
        old = items.get(position).sticker;
      }
    }
    // The new weight is one past the largest existing weight, and at least 1; for example, weights
    // 1, 2 and 4 give 5, and an empty pack gives 1.
    float weight = 1;
    for (Sticker s : target.getStickers()) {
      weight = Math.max(weight, s.weight + 1);
    }
    // For example, the next sticker of a 3-sticker pack is named sticker_4_ plus 8 lowercase
    // random characters plus .webp. The random part keeps names apart when the count repeats, as
    // it does after a replacement.
    String name = String.format(Locale.US, "sticker_%d_%s.webp", target.getStickers().size() + 1,
        ImageFileUtils.randomAlphanumeric(8).toLowerCase(Locale.US));
    // A replacement takes the old sticker's weight, so it keeps that place in the order.
    Sticker sticker = new Sticker(name, new ArrayList<>(), false, old != null ? old.weight : weight);
    try {
      String mime = FileMimeInfo.fromFile(file).getMimeType();
      // A missing MIME type becomes empty, which matches no branch, so the file is handled as a
      // still image.
      mime = mime == null ? "" : mime.toLowerCase(Locale.US);
      StickerPayload payload = null;
      if (mime.startsWith("video/")) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        int w;
        int h;
        long duration;
        try {
          retriever.setDataSource(file.getAbsolutePath());
          // A missing metadata value makes the parse throw, and the outer catch reports it.
          w = Integer.parseInt(retriever.extractMetadata("video_width"));
          h = Integer.parseInt(retriever.extractMetadata("video_height"));
          duration = Long.parseLong(retriever.extractMetadata("duration"));
        } finally {
          // Released in finally, so the retriever is freed even when parsing fails.
          retriever.release();
        }
        // One frame per 100 ms of video, with the length capped at the duration limit; for
        // example, a 3500 ms clip gives 35 frames, a 25000 ms clip gives 100, and anything under
        // 200 ms gives 1.
        int frames = (int) Math.max(1, Math.min(duration, ConversionLimits.maxDuration) / 100);
        payload = store.createVideoSticker(this, file.getAbsolutePath(),
            new AppExecutors.ConversionParams(0, 0, w, h, w, h, 512, 512, 512, 512, 0, 0, 0, 100, frames, 0), null);
      } else if (mime.equals("image/gif") || (mime.equals("image/webp") && !ImageFileUtils.readImageInfo(file).getStaticImage())) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which gives the source size without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        AppExecutors.ConversionParams params = new AppExecutors.ConversionParams(0, 0, w, h, w, h, 512, 512, 512, 512,
            0, ConversionLimits.maxSizeKb * 1024L, 0, 0, 0, 0);
        payload = mime.equals("image/gif") ? store.convertGif(this, file.getAbsolutePath(), params, null)
            : store.convertWebp(this, file.getAbsolutePath(), params, null);
      }
      // A payload means the file became an animated sticker; otherwise the file is decoded with
      // decodeScaledFile at 512 by 512 and stored as a still sticker.
      if (payload != null) {
        sticker.animated = true;
        if (old != null) {
          store.replaceAnimatedSticker(this, target, payload, sticker, old.imageFileName, null);
        } else {
          store.addAnimatedSticker(this, target, payload, sticker, null);
        }
      } else {
        Map<String, String> images = new HashMap<>();
        // The store gets the cache value of the bitmap, keyed by the new file name.
        images.put(name, BitmapCache.getInstance(this).putNew(BitmapTools.decodeScaledFile(file, 512, 512)));
        if (old != null) {
          store.replaceSticker(this, target, images, sticker, old.imageFileName);
        } else {
          store.addSticker(this, target, images, sticker);
        }
      }
    } catch (Exception e) {
      Log.e("DrareVioActivity", "cannot add " + file, e);
      runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_message, e.getMessage()), Toast.LENGTH_LONG).show());
      // On failure, nothing after this point runs: no registration, tags or reload.
      return;
    }
    // The provider serves the new file from now on, as the store's other add paths register theirs.
    ContentValues registration = new ContentValues();
    registration.put("isIcon", false);
    // Registered under the same name the store was given for the sticker.
    getContentResolver().insert(StickerPackLoader.buildStickerUri(target.identifier, name), registration);
    if (tags != null && tags.length > 0) {
      store.addTags(this, target.identifier, name, tags);
    }
    // Reloaded from the store, so the grid shows the stored stickers and order.
    StickerPack reloaded = store.loadPack(this, target.identifier);
    runOnUiThread(() -> {
      showPack(reloaded, false);
      // Every successful add is reported as a change.
      markDirty();
    });
  }
}
