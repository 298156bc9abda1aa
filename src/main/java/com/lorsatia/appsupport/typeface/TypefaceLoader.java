package com.lorsatia.appsupport.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.velnovel.android.beta_mdm.R;

import java.util.Hashtable;

/** Loads and caches Typeface objects. */
public final class TypefaceLoader
{
	/**
	 * Keys are 1 to 4. Only successful loads are stored, so a key that failed is tried again on
	 * the next call.
	 */
	private static final Hashtable<Integer, Typeface> cache = new Hashtable<>();

	/** Get the Typeface object for a typeface by its key. Will load
	 * the asset path declared in the matching theme attribute. */
	public static Typeface getTypeface(Context context, int key)
	{
		return loadTypeface(context, key);
	}

	private static Typeface loadTypeface(Context context, int key)
	{
		Typeface t;
		// Lookup and load share one lock, so concurrent callers load each key at most once.
		synchronized (cache)
		{
			t = cache.get(key);
			if (t == null)
			{
				TypedValue typedValue = new TypedValue();
				String path = "";

				try
				{
					// Find the correct attribute based on the desired key and attempt to load the path
					// if one was specified. If an attribute wasn't set correctly, then the path will
					// be blank, and createFromAsset will fail.
					int attributeValue = 0;

					// Any other key leaves the attribute at 0, which ends in the blank-path case
					// described above, and null is returned.
					switch (key)
					{
						case 1:
							attributeValue = R.attr.aa_typeface_light;
							break;
						case 2:
							attributeValue = R.attr.aa_typeface_regular;
							break;
						case 3:
							attributeValue = R.attr.aa_typeface_medium;
							break;
						case 4:
							attributeValue = R.attr.aa_typeface_bold;
							break;
					}

					if (context.getTheme().resolveAttribute(attributeValue, typedValue, true))
					{
						path = typedValue.string.toString();
					}

					t = Typeface.createFromAsset(context.getAssets(), path);

					if (t != null)
					{
						cache.put(key, t);
					}
				}
				catch (final Exception exception)
				{
					final String format = "Could not get typeface [%s], error returned [%s]";
					String.format(format, path, exception.getMessage());
				}
			}
		}
		return t;
	}
}
