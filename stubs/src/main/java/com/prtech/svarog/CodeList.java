/*
 * Stand-in for the svarog framework's CodeList (com.prtech.svarog), written from its callers in
 * prinolin: the codes of a code list are SVAROG_CODES objects (type 6) whose parent is the code
 * list, each with CODE_VALUE, LABEL_CODE and SORT_ORDER.
 */
package com.prtech.svarog;

import com.prtech.svarog_common.DbDataArray;

public class CodeList extends SvCore {

	public CodeList(SvCore parent) {
		super(parent);
	}

	public CodeList(String sessionId) throws SvException {
		super(sessionId);
	}

	public DbDataArray getCodeListBase(Long codeListId) throws SvException {
		DbDataArray ret = new DbDataArray();
		if (codeListId == null)
			return ret;
		DbDataArray codes = new SvReader(this).getObjectsByParentId(codeListId, 6L, null, 0, 0);
		ret.getItems().addAll(codes.getSortedItems("SORT_ORDER"));
		return ret;
	}
}
