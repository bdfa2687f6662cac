package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaXmlFormat;

import java.util.ArrayList;

/**
 * Reads the notes of an additional info answer, {@code <efa><ai><no>...</no>...</ai></efa>} with
 * one note per "no" element (see EfaXmlFormat), in the server's order. Each note is appended to
 * the given list and reported to the live listener as it is read.
 */
public class AddInfoResponseHandler extends EfaResponseHandler {

	private final ArrayList<Note> notes;

	public AddInfoResponseHandler(ArrayList<Note> notes) {
		super("no");
		this.notes = notes;
	}

	@Override
	protected void onElement(XmlElement element) {
		Note note = EfaXmlFormat.readNote(element);
		notes.add(note);
		notifyLiveListener(note);
	}
}
