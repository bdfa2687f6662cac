package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.outdooractive.Category;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Fetches the tour categories of the tour portal:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-categories?language=..}, answered as a
 * JSON array of {"id", "name"}. The list is read before the listener hears of it.
 */
public class OutdoorActiveCategoriesRequest extends OutdoorActiveRequest {

	private ArrayList<Category> categories = new ArrayList<Category>();

	public OutdoorActiveCategoriesRequest(IHttpListener listener) {
		super(listener);
	}

	@Override
	public String generateUrl() {
		return serviceUrl("categories");
	}

	/**
	 * The portal's categories in its order.
	 */
	public ArrayList<Category> getCategories() {
		return categories;
	}

	@Override
	void read(Reader answer) {
		ArrayList<Category> read = new Gson().fromJson(answer, new TypeToken<ArrayList<Category>>() {}.getType());
		if (read != null)
			categories = read;
	}
}
