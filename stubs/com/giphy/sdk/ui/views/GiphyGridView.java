// Stand-in for the Giphy SDK's GIF grid (com.giphy.sdk:ui, not served): a three-column grid that loads
// its content (GPHContent.load) off the UI thread, shows the first frame of each GIF and reports the
// result count and the tapped GIF to its callback.
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.pagination.GPHContent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GiphyGridView extends FrameLayout {
    private static final ExecutorService loader = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Media> items = new ArrayList<>();
    private final RecyclerView grid;
    private GPHContent content;
    private GPHGridCallback callback;

    public GiphyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new RecyclerView(context);
        // The column count is fixed at three here, while the SDK's grid takes its span count from
        // a setting.
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : 300;
                image.setLayoutParams(new ViewGroup.LayoutParams(side, side));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Media media = items.get(position);
                ImageView image = (ImageView) holder.itemView;
                image.setImageDrawable(null);
                image.setTag(media);
                image.setOnClickListener(v -> {
                    if (callback != null) callback.didSelectMedia(media);
                });
                loader.execute(() -> {
                    byte[] bytes = download(media.getImages().getOriginal().getGifUrl());
                    main.post(() -> {
                        if (bytes != null && image.getTag() == media) {
                            // BitmapFactory gives only the first frame, so each cell shows a still
                            // picture, unlike the SDK's grid, which plays every GIF.
                            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                    });
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static byte[] download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public GPHContent getContent() {
        return content;
    }

    /** Replaces the grid's GIFs with the content's; a failed request leaves the grid empty. */
    public void setContent(GPHContent content) {
        this.content = content;
        // Only the first page of results is loaded, while the SDK's grid loads more pages as the
        // user scrolls.
        loader.execute(() -> {
            List<Media> loaded;
            try {
                loaded = content.load();
            } catch (Exception e) {
                loaded = new ArrayList<>();
            }
            List<Media> result = loaded;
            main.post(() -> {
                if (this.content != content) return;
                items.clear();
                items.addAll(result);
                grid.getAdapter().notifyDataSetChanged();
                if (callback != null) callback.contentDidUpdate(result.size());
            });
        });
    }

    public GPHGridCallback getCallback() {
        return callback;
    }

    public void setCallback(GPHGridCallback callback) {
        this.callback = callback;
    }
}
