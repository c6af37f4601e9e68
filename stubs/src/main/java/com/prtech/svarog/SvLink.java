/*
 * Stand-in for the svarog framework's SvLink (com.prtech.svarog), written from its callers in
 * prinolin: links are objects of type 5 (SVAROG_LINK) holding the link type and the two linked
 * object ids, saved on the connection of the instance it is made from.
 */
package com.prtech.svarog;

import com.prtech.svarog_common.DbDataObject;

public class SvLink extends SvCore {

	public SvLink(SvCore parent) {
		super(parent);
	}

	static DbDataObject link(Long objectId1, Long objectId2, Long linkTypeId, String note) {
		DbDataObject link = new DbDataObject();
		link.setObject_type(5L);
		link.setVal("LINK_TYPE_ID", linkTypeId);
		link.setVal("LINK_OBJ_ID_1", objectId1);
		link.setVal("LINK_OBJ_ID_2", objectId2);
		link.setVal("LINK_NOTES", note);
		return link;
	}

	public void linkObjects(Long objectId1, Long objectId2, Long linkTypeId, String note) throws SvException {
		new SvWriter(this).saveObject(link(objectId1, objectId2, linkTypeId, note));
	}
}
