package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaXmlFormat;

import java.util.ArrayList;

/**
 * Reads the objects of a coordinate request's answer, {@code <efa><ci><p>...</p>...</ci></efa>}
 * with one point per object (see EfaXmlFormat), nearest first. Each object is appended to the
 * given list (which is never cleared) and reported to the live listener as it is read.
 * <p>
 * Other handlers can be configured by class name (AppConfig.CoordRequest_ResponseHandler); they
 * must extend this class and keep its (ArrayList, LiveUpdateListener, Context) constructor.
 */
public class CoordResponseHandler extends EfaResponseHandler {

	private final ArrayList<Odv> foundObjects;

	/**
	 * @param context may be null; this reader needs none, the parameter is there for configured
	 *            handlers that build icons or texts
	 */
	public CoordResponseHandler(ArrayList<Odv> foundObjects, LiveUpdateListener liveListener, Context context) {
		super("p");
		this.foundObjects = foundObjects;
		setLiveListener(liveListener);
	}

	@Override
	protected void onElement(XmlElement element) {
		Odv odv = EfaXmlFormat.readOdv(element);
		foundObjects.add(odv);
		notifyLiveListener(odv);
	}
}
