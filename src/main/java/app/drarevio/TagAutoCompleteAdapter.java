/*
 * Supplies hashtag suggestions to an autocomplete field from the Firestore tag collections under
 * country/<code>/tags or country/__ALL/tags. The filter strips '#' and lowercases the typed text,
 * then picks a scope with scopeFor and waits on buildQuery. It falls back to the global collection
 * when the country gives nothing new, drops tags already in localTags and appends an entry
 * offering to add the typed tag. publishResults then swaps in the list. Tags added with
 * addLocalTag stay out of suggestions until removeLocalTag, which also clears the global-scope
 * prefixes stored for them. Each shared list is guarded by locking on itself.
 */
package app.drarevio;

import app.ads.CountryDetector;

import alpha.sticker.maker.R;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.common.base.CharMatcher;

public class TagAutoCompleteAdapter extends ArrayAdapter implements Filterable {
	/**
	 * Holds the last successful suggestions, which are re-filtered by prefix when a query fails or
	 * times out.
	 */
	private final ArrayList<Suggestion> previousResults= new ArrayList<>();
	private FirebaseFirestore database;
	private String countryCode;

	/**
	 * Holds lowercase prefixes whose country query counted as empty. scopeFor sends any input
	 * starting with one of them straight to the global collection.
	 */
	private final ArrayList<String> globalPrefixes= new ArrayList<>();
	private final ArrayList<String> localTags= new ArrayList<>();
	private ArrayList<Suggestion> suggestions= new ArrayList<>();
	private FilterCallback listener;

	private enum SearchScope {GLOBAL, COUNTRY}

	/**
	 * Both callbacks run on the filter's worker thread, not the UI thread.
	 */
	public abstract static class FilterCallback {
		protected abstract void onSearchStarted();

		protected abstract void onSearchFinished();
	}

	public TagAutoCompleteAdapter(Context context, int resourceId) {
		super(context, resourceId);
		// An empty detected code becomes "__EMPTY", so the country document id is never empty.
		countryCode= CountryDetector.detectCountryIso(context, Locale.US.getCountry());
		if (countryCode.isEmpty()) {
			countryCode= "__EMPTY";
		}
		database= FirebaseFirestore.getInstance();
	}

	// ─── Query helpers ───────────────────────────────────────────────────────

	private Task<QuerySnapshot> buildQuery(SearchScope scope, String prefix) {
		Query tagRef;
		switch (scope) {
			case COUNTRY:
				tagRef=
						database.collection("country")
								.document(countryCode)
								.collection("tags");
				break;
			case GLOBAL:
			default:
				tagRef=
						database.collection("country")
								.document("__ALL")
								.collection("tags");
				break;
		}

		Query query= tagRef.whereArrayContains("starts-with", prefix);

		// The limit starts at 15 and grows by one per local tag that matches the prefix, capped at
		// 25, because matching local tags are dropped from the results later. Three matching local
		// tags give a limit of 18.
		int limit= 15;
		synchronized (localTags) {
			for (String localTag : localTags) {
				if (localTag.startsWith(prefix)) {
					limit++;
					if (limit == 25) break;
				}
			}
		}

		return query.orderBy("rank", Query.Direction.DESCENDING)
				.limit(limit)
				.get();
	}

	private SearchScope scopeFor(String prefix) {
		String lowercased= prefix.toLowerCase();
		synchronized (globalPrefixes) {
			for (String pfx : globalPrefixes) {
				if (lowercased.startsWith(pfx)) return SearchScope.GLOBAL;
			}
		}
		return SearchScope.COUNTRY;
	}

	// ─── Adapter overrides ───────────────────────────────────────────────────

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public String getItem(int index) {
		// Returns the display label, which for the add entry is the add_tag_item text;
		// getSuggestionValue gives the tag itself.
		return suggestions.get(index).label;
	}

	public String getSuggestionValue(int index) {
		return suggestions.get(index).text;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			// Runs on the Filter's worker thread, so blocking on Tasks.await is allowed here. A
			// null constraint returns empty results without calling the listener.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results= new FilterResults();
				if (constraint == null) return results;

				if (listener != null) listener.onSearchStarted();

				ArrayList<Suggestion> filtered= new ArrayList<>();
				String prefix= CharMatcher.is('#').removeFrom(constraint).toLowerCase().trim();
				boolean exactMatchFound= false;

				try {
					SearchScope scope= scopeFor(prefix);
					// Each wait is capped at 500 ms, and a timeout or query failure throws into
					// the catch below.
					QuerySnapshot docs=
							Tasks.await(
									buildQuery(scope, prefix),
									500,
									TimeUnit.MILLISECONDS);

					// Fallback: if country scope has no results beyond local tags, retry globally
					if (scope.equals(SearchScope.COUNTRY)) {
						// The country result counts as empty if it has no documents, or if every
						// document's value is missing, empty or already a local tag.
						boolean countryEmpty= docs.isEmpty();
						if (!countryEmpty && !localTags.isEmpty()) {
							synchronized (localTags) {
								countryEmpty= true;
								for (QueryDocumentSnapshot doc : docs) {
									String val= doc.getString("value");
									if (val != null && !val.isEmpty()
											&& !localTags.contains(val.toLowerCase())) {
										countryEmpty= false;
										break;
									}
								}
							}
						}
						if (countryEmpty) {
							synchronized (globalPrefixes) {
								// The prefix is stored so that later inputs starting with it skip
								// the country query. An empty prefix is not stored, since it would
								// match every input.
								if (!prefix.isEmpty()) globalPrefixes.add(prefix);
							}
							docs= Tasks.await(
									buildQuery(SearchScope.GLOBAL, prefix),
									500,
									TimeUnit.MILLISECONDS);
						}
					}

					synchronized (localTags) {
						for (QueryDocumentSnapshot doc : docs) {
							String tag= doc.getString("value");
							if (tag == null || tag.isEmpty()) continue;
							// Local tags are compared in lowercase, the form addLocalTag stores
							// them in.
							if (localTags.contains(tag.toLowerCase())) continue;

							filtered.add(new Suggestion(tag, tag));
							// An exact match suppresses the add-tag entry below.
							if (prefix.equals(tag.toLowerCase())) exactMatchFound= true;
						}
					}

					synchronized (previousResults) {
						previousResults.clear();
						previousResults.addAll(filtered);
					}
				} catch (Exception e) {
					// On failure, exactMatchFound stays false, so the add entry is still offered
					// unless the prefix is already a local tag.
					Log.e("AutoCompleteAdapter", e.getMessage());
					// On failure, fall back to the previous results
					synchronized (previousResults) {
						synchronized (localTags) {
							for (Suggestion s : previousResults) {
								String candidate= s.text;
								if (candidate.toLowerCase().startsWith(prefix)
										&& !localTags.contains(candidate.toLowerCase())) {
									filtered.add(new Suggestion(candidate, candidate));
								}
							}
						}
					}
				} finally {
					// Placed in finally so that onSearchFinished follows onSearchStarted even when
					// the query fails.
					if (listener != null) listener.onSearchFinished();
				}

				// Offer adding the typed tag if no exact match
				synchronized (localTags) {
					if (!exactMatchFound && !localTags.contains(prefix)) {
						// The add entry keeps the user's letter case, with only '#' removed and
						// spaces trimmed, while the checks above use the lowercase form.
						String hashtag= CharMatcher.is('#').removeFrom(constraint).trim();
						if (!hashtag.isEmpty()) {
							String label= getContext().getString(R.string.add_tag_item, hashtag);
							filtered.add(new Suggestion(hashtag, label));
						}
					}
				}

				// Handed to publishResults, which replaces suggestions on the UI thread.
				results.values= filtered;
				results.count= filtered.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null values leave the current suggestions in place. A result with no entries
				// invalidates the list instead of reporting a change.
				if (results != null && results.values != null) {
					suggestions= (ArrayList<Suggestion>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	// ─── Local tag management ────────────────────────────────────────────────

	public void addLocalTag(String value) {
		// Tags are stored lowercase and without duplicates.
		String lowercased= value.toLowerCase();
		synchronized (localTags) {
			if (!localTags.contains(lowercased)) {
				localTags.add(lowercased);
			}
		}
	}

	public void removeLocalTag(String value) {
		String lowercased= value.toLowerCase();
		boolean removed;
		synchronized (localTags) {
			removed= localTags.contains(lowercased);
			if (removed) {
				localTags.remove(lowercased);
			}
		}
		// Drop global-scope prefixes that the removed tag starts with
		if (!removed || globalPrefixes.isEmpty()) return;

		ArrayList<String> expiredPrefixes= new ArrayList<>();
		synchronized (globalPrefixes) {
			for (String pfx : globalPrefixes) {
				if (lowercased.startsWith(pfx)) {
					expiredPrefixes.add(pfx);
				}
			}
			if (!expiredPrefixes.isEmpty()) {
				globalPrefixes.removeAll(expiredPrefixes);
			}
		}
	}

	public void setListener(FilterCallback callback) {
		this.listener= callback;
	}

	// ─── Inner types ─────────────────────────────────────────────────────────

	public class Suggestion {
		/**
		 * Pairs the tag value inserted on selection with the label shown in the dropdown; the two
		 * differ only for the add-tag entry.
		 */
		String text;
		String label;

		public Suggestion(String value, String display) {
			this.text= value;
			this.label= display;
		}
	}
}
