/*
 * Reads and writes folder and file rows in one table (default "file_resource") through a Spring
 * JdbcTemplate. Rows are linked by file_path and parent_file_path. The insert SQL uses a
 * "<table>_seq" sequence and sysdate, which is Oracle syntax. Upload time is stored as a
 * yyyymmddhh24miss string, so sorting it as text also sorts by time. setTemplate must be called
 * before any query. The jgbm value is stored here and read by the connector.
 */
package com.iflytek.fckeditor.jdbcManager;

import com.iflytek.fckeditor.domain.FileResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;

public class FCKEditorManager {

	private final Log logger = LogFactory.getLog(getClass());

	private JdbcTemplate template;

	/**
	 * Concatenated into every statement and into the sequence name, so it must be a valid table
	 * name with a matching "<name>_seq" sequence.
	 */
	private String tablename = "file_resource";

	/**
	 * Starts empty until setJgbm is called; getJgbm returns at most four characters of it.
	 */
	private String jgbm = "";

	public int validatorFolders(String folderName, String parentFilePath,
			String type) {
		// The argument order parent, type, name matches the placeholders; a result of 0 means no
		// such folder row exists yet.
		return template
				.queryForInt(
						"select count(*) from "
								+ tablename
								+ " where parent_file_path=? and file_type=? and file_name=?",
						new Object[] { parentFilePath, type, folderName });
	}

	/**
	 * 将上传的文件内容插进入数据库表中
	 * 
	 * @param imageInfo
	 * @param inputStream
	 *            上传的文件
	 */
	public void insertFile(final FileResource imageInfo,
			final InputStream inputStream, String bigType) {
		template.update(new PreparedStatementCreator() {
			// Placeholders 1 to 7 map to file_type, file_name, file_path, parent_file_path,
			// content, file_size and JGBM. id comes from the sequence, UPLOAD_TIME from the
			// database clock, and SCXFBZ is fixed at '0'.
			String sql = "insert into "
					+ tablename
					+ " (id,file_type,file_name,file_path,parent_file_path,content,file_size,UPLOAD_TIME,JGBM,SCXFBZ)"
					+ " values (" + tablename + "_seq.nextval,?,?,?,?,?,?,to_char(sysdate,'yyyymmddhh24miss'),?,'0')";

			@Override
			public PreparedStatement createPreparedStatement(Connection conn)
					throws SQLException {
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, imageInfo.getFileType());
				ps.setString(2, imageInfo.getFileName());
				ps.setString(3, imageInfo.getFilePath());
				ps.setString(4, imageInfo.getParentFilePath());
				if (null != inputStream) {
					try {
						// available() serves both as the stored file_size and as the stream length
						// passed to the driver.
						ps.setLong(6, inputStream.available());
						ps.setBinaryStream(5, new BufferedInputStream(inputStream),
								inputStream.available());
					} catch (IOException e) {
						return null;
					}
				} else {
					// Without a stream, content is an empty string and the size comes from the
					// record.
					ps.setLong(6, imageInfo.getFileSize());
					ps.setString(5, "");
				}
				ps.setString(7, imageInfo.getJgbm());
				return ps;
			}
		});
	}

	public void createFolders(final FileResource imageInfo) {
		// Same insert as insertFile, but the content is always an empty string and the size comes
		// from the record.
		template.update(new PreparedStatementCreator() {
			String sql = "insert into "
					+ tablename
					+ " (id,file_type,file_name,file_path,parent_file_path,content,file_size,UPLOAD_TIME,JGBM,SCXFBZ)"
					+ " values (" + tablename + "_seq.nextval,?,?,?,?,?,?,to_char(sysdate,'yyyymmddhh24miss'),?,'0')";

			@Override
			public PreparedStatement createPreparedStatement(Connection conn)
					throws SQLException {
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, imageInfo.getFileType());
				ps.setString(2, imageInfo.getFileName());
				ps.setString(3, imageInfo.getFilePath());
				ps.setString(4, imageInfo.getParentFilePath());
				ps.setString(5, "");
				ps.setLong(6, imageInfo.getFileSize());
				ps.setString(7, imageInfo.getJgbm());
				return ps;
			}
		});
	}

	/**
	 * 根据父文件夹获取其下面的文件
	 * 
	 * @param filePath
	 *            父文件夹
	 * @return 返回目录下的所有文件夹
	 */
	public List<FileResource> getFileListByParent(String filePath,
			final String type, final String bigType) {
		// A null or empty path returns null, not an empty list, and no query is run.
		if (filePath == null || "".equals(filePath)) {
			return null;
		}
		String sql = "select * from " + tablename
				+ " where parent_file_path=?";
		Object[] args = new Object[] { filePath };
		// The type filter is optional; args is rebuilt so its length matches the number of
		// placeholders.
		if (type != null && !"".equals(type)) {
			sql += " and file_type=?";
			args = new Object[] { filePath, type };
		}
		if (logger.isDebugEnabled()) {
			logger.debug(sql);
		}
		final List<FileResource> data = new ArrayList<FileResource>();
		// CONTENT is not read here, so listings do not load file bytes.
		template.query(sql, args, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				FileResource info = new FileResource();
				info.setId(rs.getLong("id"));
				info.setFilePath(rs.getString("file_path"));
				info.setFileName(rs.getString("file_name"));
				info.setFileType(rs.getString("file_type"));
				info.setParentFilePath(rs.getString("parent_file_path"));
				info.setFileSize(rs.getLong("file_size"));
				info.setUploadTime(rs.getString("UPLOAD_TIME"));
				info.setJgbm(rs.getString("jgbm"));
				info.setScxfbz(rs.getString("SCXFBZ"));
				data.add(info);
			}
		});
		return data;
	}

	/**
	 * 根据文件名称获取文件的实际内容
	 * 
	 * @param filePath
	 *            文件名路劲
	 * @return 返回文件对象
	 */
	public FileResource getImageContent(String filePath, String bigType) {
		if (filePath == null || "".equals(filePath)) {
			return null;
		} else {
			final List<FileResource> list = new ArrayList<FileResource>();
			String sql = "select * from " + tablename
					+ " where file_path =? order by UPLOAD_TIME desc";
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}
			template.query(sql, new Object[] { filePath },
					new RowCallbackHandler() {
						@Override
						public void processRow(ResultSet rs) throws SQLException {
							FileResource fi = new FileResource();
							fi.setId(rs.getLong("id"));
							fi.setFileName(rs.getString("FILE_NAME"));
							fi.setFilePath(rs.getString("FILE_PATH"));
							fi.setParentFilePath(rs
									.getString("PARENT_FILE_PATH"));
							fi.setFileSize(rs.getLong("FILE_SIZE"));
							fi.setFileType(rs.getString("FILE_TYPE"));
							// getBytes reads the whole content into memory.
							fi.setContent(rs.getBytes("CONTENT"));
							fi.setUploadTime(rs.getString("UPLOAD_TIME"));
							fi.setJgbm(rs.getString("jgbm"));
							fi.setScxfbz(rs.getString("SCXFBZ"));
							list.add(fi);
						}
					});
			if (list != null && !list.isEmpty()) {
				return list.get(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * 判断文件是否重复
	 * 
	 * @param filePath
	 *            文件路劲
	 * @return true:说明文件不重复，false:说明该文件存在
	 */
	public boolean uniqueBoolean(String filePath, String bigType) {
		if (null == filePath || "".equals(filePath)) {
			return false;
		} else {
			String sql = "select count(*) count from " + tablename
					+ " where file_path =?";
			// Counts rows with exactly this path; the method returns true only when the count is
			// zero.
			int count = template.queryForInt(sql, new Object[] { filePath });
			return count < 1;
		}
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public JdbcTemplate getTemplate() {
		return template;
	}

	public void setTemplate(JdbcTemplate template) {
		this.template = template;
	}

	public String getJgbm() {
		// Keeps the first four characters, e.g. "340100" gives "3401"; null, empty or shorter
		// values are returned unchanged.
		if (jgbm != null && !"".equals(jgbm) && (jgbm.length()) > 3){
			return jgbm.substring(0, 4);
		}else{
			return jgbm;
		}
	}

	public void setJgbm(String jgbm) {
		this.jgbm = jgbm;
	}

}
