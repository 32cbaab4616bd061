/*
 * Shows the stickers of one purchase pack in a grid. onCreate reads a Firestore document path from
 * the intent, builds the shared sticker list and the adapter, then calls loadStickers, which
 * queries that document's sticker subcollection and fills the list. The adapter reads the same
 * list by position and, when a cell is bound, turns each sticker's storage file into a download
 * URL for its image. The progress bar is shown while the query runs and hidden once it succeeds.
 */
package alpha.sticker.maker;

import alpha.sticker.firestore.FirestoreSticker;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;

public class ViewPurchasePackActivity extends BaseActivity {

	private FirebaseFirestore firestore;
	private FirebaseStorage storage;
	private String purchasePackPath;
	/**
	 * Filled by loadStickers and read by the adapter by position, so both must see the same
	 * instance.
	 */
	private List<FirestoreSticker> stickers;
	private ProgressBar progressBar;
	private RecyclerView stickersView;
	private RecyclerView.LayoutManager layoutManager;
	private ViewPurchasePackActivity.StickerAdapter stickerAdapter;

	private void loadStickers() {
		showProgress();
		// Cleared first so that running the load again replaces the grid instead of appending
		// duplicates.
		stickers.clear();
		firestore.document(purchasePackPath).collection(FirestoreSticker.COLLECTION).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
			@Override
			public void onSuccess(QuerySnapshot snapshot) {
				for (QueryDocumentSnapshot document : snapshot) {
					// Maps the document fields onto FirestoreSticker, then attaches the document
					// id and reference, which the mapped fields alone do not carry.
					FirestoreSticker sticker = (FirestoreSticker) document.toObject(
							FirestoreSticker.class)
							.withId(document.getId())
							.withDocumentReference(document.getReference());
							stickers.add(sticker);
				}
				// Called once after the whole result is added, so the grid redraws a single time
				// per load.
				stickerAdapter
					.notifyDataSetChanged();
				hideProgress();
			}
		});
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.view_purchase_pack);

		// Used as a Firestore document path whose sticker subcollection holds the pack's stickers.
		purchasePackPath = getIntent().getStringExtra("purchase-pack-path");
		firestore = FirebaseFirestore.getInstance();
		storage = FirebaseStorage.getInstance();
		progressBar = findViewById(R.id.progressBar);
		stickers = new ArrayList<FirestoreSticker>();
		stickersView = findViewById(R.id.stickersView); 
		stickersView.setHasFixedSize(true);
		// Three columns in portrait, six otherwise
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		layoutManager = new GridLayoutManager(this, portrait ? 3 : 6); 
		stickersView.setLayoutManager(layoutManager); 
		// The adapter must exist before loadStickers, because its success callback notifies it.
		stickerAdapter = new StickerAdapter();
		stickersView.setAdapter(stickerAdapter);
		loadStickers();
	}

	public class StickerAdapter extends RecyclerView.Adapter<ViewPurchasePackActivity.StickerAdapter.StickerViewHolder> {
		class StickerViewHolder extends RecyclerView.ViewHolder {
			SimpleDraweeView image;

			public StickerViewHolder(View view) {
				super(view);
				// The inflated item layout's root view is itself the image view, so the whole view
				// is cast.
				image = (SimpleDraweeView) view;
			}
		}
			@Override
			public void onBindViewHolder(final ViewPurchasePackActivity.StickerAdapter.StickerViewHolder holder, int position) {
				FirestoreSticker sticker = stickers.get(position);
				// The URL is fetched asynchronously on every bind and applied only when the lookup
				// succeeds.
				storage.getReference(sticker.getFile()).getDownloadUrl()
						.addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
							public void onSuccess(Uri uri) {
								try {
									// An InflateException here is printed and the cell stays
									// without an image.
									holder.image.setImageURI(uri, ViewPurchasePackActivity.this);
								} catch (InflateException e) {
									e.printStackTrace();
								}
							}
						});

			}

			@Override
			public ViewPurchasePackActivity.StickerAdapter.StickerViewHolder
			onCreateViewHolder(ViewGroup parent, int viewType) {
				View itemView = LayoutInflater.from(
						ViewPurchasePackActivity.this)
						.inflate(R.layout.sticker_pack_list_item_image,
								parent,
								false);
				// Replaces the layout's own size with a square whose width and height both come
				// from view_sticker_size.
				itemView.setLayoutParams(new LinearLayout.LayoutParams(parent.getContext().getResources().getDimensionPixelSize(R.dimen.view_sticker_size), parent.getContext().getResources().getDimensionPixelSize(R.dimen.view_sticker_size)));
				return new StickerViewHolder(itemView);
			}
			@Override
			public int getItemCount() {
				// Zero until the query returns, so the grid starts empty.
				return stickers.size();
			}

	}
	/**
	 * Overrides BaseActivity's progress hook by hiding the bar entirely.
	 */
	@Override
	public void hideProgress () {
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void showProgress () {
		progressBar.setVisibility(View.VISIBLE);
	}
}
