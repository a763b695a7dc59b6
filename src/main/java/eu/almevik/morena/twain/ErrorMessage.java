package eu.almevik.morena.twain;

/**
 * Holds one "ERR..." line from the surrogate. The fourth character picks the field layout, and
 * errorCode stays -1 when no code is present.
 */
class ErrorMessage {
	char   type;                // 1st line char after 3rd
	int    errorCode         = -1;
	int    returnCode;
	int    conditionCode;
	String errorMessage;

	ErrorMessage(String line) {
		parse(line);
	}

	/**
	 * @return errorCode from {@link TwainConstants}
	 *         IERR_CODE_CAP_UNSUPPORTED / etc. (eg. IERR_CODE_TWAIN_LIST_FAIL = 4)
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return error message text
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage;
	}

	private void parse(String errorMessage) {
		try	{
			String[] tokens = errorMessage.split(";");
			// A bare "ERR" prefix is a generic error: the whole line is kept as the message and no
			// codes are parsed.
			if (tokens[0].length()==3) // ERR
				{
				type = 'G';
				this.errorMessage = errorMessage;
				return;
				}
			type = tokens[0].charAt(3);
			if (type=='I')
				{
				// 'I' layout: ERRI;code;message.
				errorCode  = Integer.parseInt(tokens[1]);
				this.errorMessage = tokens[2];
				}
			else
			if (type == 'T')
				{
			    // 'T' layout: ERRT;code;return;condition;message. Empty numeric fields keep their
			    // defaults.
			    if (!tokens[1].isEmpty()) errorCode  = Integer.parseInt(tokens[1]);
				if (!tokens[2].isEmpty()) returnCode = Integer.parseInt(tokens[2]);
				if (!tokens[3].isEmpty()) conditionCode = Integer.parseInt(tokens[3]);
				this.errorMessage = tokens[4];
				}
			}
		catch (Throwable e)
			{
			// On a missing field or a bad number, the fields parsed so far stay set and the full
			// line becomes the message.
			e.printStackTrace();
			// WARNING! in case of error return whole message in this fld
			this.errorMessage = errorMessage; 
			}
	}
}
