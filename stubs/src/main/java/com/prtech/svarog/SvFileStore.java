/*
 * Stand-in for the svarog framework's SvFileStore (com.prtech.svarog), written from its callers in
 * prinolin: files are SVAROG_FILES descriptors (type 2) whose parent is their owner, with their
 * bytes in the table svarog_file_data, on the connection of the instance it is made from.
 */
package com.prtech.svarog;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;

public class SvFileStore extends SvCore {

	public SvFileStore(SvCore parent) {
		super(parent);
	}

	/**
	 * The owner's files of this FILE_TYPE valid at refDate, oldest first.
	 */
	public DbDataArray getFiles(DbDataObject owner, String fileType, DateTime refDate) throws SvException {
		return new SvReader(this).getObjects(new DbSearchExpression()
				.addDbSearchItem(new DbSearchCriterion("PARENT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, owner.getObject_id()))
				.addDbSearchItem(new DbSearchCriterion("FILE_TYPE", DbSearchCriterion.DbCompareOperand.EQUAL, fileType)),
				2L, refDate, 0, 0);
	}

	public byte[] getFileAsByte(DbDataObject file) throws SvException {
		try {
			DbDataArray rows = select(conn, "SELECT DATA FROM " + SvConf.getDefaultSchema() + ".svarog_file_data WHERE FILE_ID = ?",
					List.of(file.getObject_id()), null);
			return rows.getItems().isEmpty() ? null : (byte[]) rows.getItems().get(0).getVal("DATA");
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	/**
	 * Saves the descriptor under its owner, then its bytes, in the transaction of the connection.
	 */
	public void saveFile(DbDataObject file, Long ownerId, Long ownerTypeId, byte[] data) throws SvException {
		file.setObject_type(2L);
		file.setParent_id(ownerId);
		atomically(() -> {
			writeObject(conn, file, instanceUser.getObject_id(), new DateTime());
			update(conn, "MERGE INTO " + SvConf.getDefaultSchema() + ".svarog_file_data (FILE_ID, DATA) VALUES (?, ?)",
					List.of(file.getObject_id(), data));
		});
	}
}
