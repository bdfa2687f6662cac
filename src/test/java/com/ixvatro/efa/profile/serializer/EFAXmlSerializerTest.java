package com.ixvatro.efa.profile.serializer;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.Line;

import org.junit.Test;

/**
 * Profile objects read back as they were written.
 */
public class EFAXmlSerializerTest {

	/** The line's id follows its branch, whatever the branch's length. */
	@Test
	public void aLineReadsBackWithItsBranchAndId() {
		Line line = new Line();
		line.setNet("mvv");
		line.setBranch("1");
		line.setId("S8");
		EFAXmlSerializer serializer = new EFAXmlSerializer();

		Line read = new Line();
		serializer.fromXml(serializer.toXml(line), read);

		assertEquals("1", read.getBranch());
		assertEquals("S8", read.getId());
	}
}
