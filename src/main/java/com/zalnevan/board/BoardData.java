package com.zalnevan.board;

/** One notice of a board, as boardJSON_trans.php sends it. */
public class BoardData {
	String boardIdx;
	int no;
	String subject;
	String content;
	String date;
	int moredata;

	public BoardData(String boardIdx, int no, String subject, String content, String date, int moredata) {
		this.boardIdx = boardIdx;
		this.no = no;
		this.subject = subject;
		this.content = content;
		this.date = date;
		this.moredata = moredata;
	}

	public String getBoardIdx() {
		return boardIdx;
	}

	public int getNo() {
		return no;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	/** Number of notices that follow this page (0: last page). */
	public int getMoredata() {
		return moredata;
	}
}
