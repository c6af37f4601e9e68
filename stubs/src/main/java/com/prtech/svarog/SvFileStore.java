/*
 * Stand-in for the svarog framework's SvFileStore (com.prtech.svarog), written from its callers in
 * prinolin.
 */
package com.prtech.svarog;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class SvFileStore extends SvCore {

	public SvFileStore(SvCore parent) {
		super(parent);
	}

	public DbDataArray getFiles(DbDataObject owner, String fileType, DateTime refDate) throws SvException {
		return new DbDataArray();
	}

	public byte[] getFileAsByte(DbDataObject file) throws SvException {
		return new byte[0];
	}

	public void saveFile(DbDataObject file, Long ownerId, Long ownerTypeId, byte[] data) throws SvException {
	}
}
