/*
 * Suggests addresses as the user types. The Filter sends the typed text, with the bounds and
 * filter given to the constructor, to the Places Geo Data API on a worker thread and copies the
 * predictions into a list. publishResults then replaces the adapter's items with that list on the
 * UI thread. Each row, and the text put into the field after a choice, is a prediction's full
 * text.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions of an AutoCompleteTextView, asked to the Places Geo Data API within the
 * given bounds; getItem returns the AutocompletePrediction.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction>
{
	private static final String TAG = "PlaceAutocompleteAdapter";
	private GoogleApiClient mGoogleApiClient;
	private LatLngBounds mBounds;
	private AutocompleteFilter mPlaceFilter;

	public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter)
	{
		// There is no backing array, so the adapter has no items until publishResults adds them.
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
		mGoogleApiClient = googleApiClient;
		mBounds = bounds;
		mPlaceFilter = filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View item = super.getView(position, convertView, parent);
		((TextView) item.findViewById(android.R.id.text1)).setText(getItem(position).getFullText(null));
		return item;
	}

	@Override
	public Filter getFilter()
	{
		return new Filter() {
			// Runs on a worker thread, so the request may block.
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();
				// A null constraint returns an empty result whose values are null, so
				// publishResults only clears the list.
				if (constraint == null)
					return results;
				// await blocks for up to 60 seconds. A timeout comes back as a result whose status
				// is not success, which the else branch logs.
				AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
						constraint.toString(), mBounds, mPlaceFilter).await(60, TimeUnit.SECONDS);
				if (buffer.getStatus().isSuccess()) {
					// The predictions are copied into a plain list because the buffer is released
					// before this method returns, and publishResults reads the list later.
					List<AutocompletePrediction> lista = new ArrayList<>();
					for (AutocompletePrediction p : buffer)
						lista.add(p);
					results.values = lista;
					results.count = lista.size();
				} else
					Log.e(TAG, "Error getting autocomplete predictions: " + buffer.getStatus().toString());
				// The buffer is released on both branches, and only after the copy.
				buffer.release();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Old suggestions are cleared even when the request failed or the constraint was
				// null, so those cases leave an empty list.
				clear();
				if (results.values != null)
					addAll((List<AutocompletePrediction>) results.values);
			}

			// The chosen suggestion's text goes into the field.
			@Override
			public CharSequence convertResultToString(Object resultValue)
			{
				return ((AutocompletePrediction) resultValue).getFullText(null);
			}
		};
	}
}
