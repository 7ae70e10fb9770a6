package com.galrivio.ap.components.license.wibu.core;

import com.galrivio.ap.components.license.wibu.pojo.CodeMeterBoxEntry;
import com.wibu.CodeMeter.CodeMeter;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Product Item Options of one CodeMeter entry into a CodeMeterBoxEntry. The firm code
 * and product code already set on that entry select which one is read.
 */
public class ReadData {
	private static final Logger LOG = LoggerFactory.getLogger(ReadData.class);

	// number to hex representation conversion
	private static String xDump(byte[] a_data, int a_len) {
		// Each byte goes through Integer.toHexString with no padding and with sign extension. So
		// 0x0a gives "a", 0x7f gives "7f", and -1 gives "ffffffff". a_len must not exceed
		// a_data.length; a_len 0 gives "".
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < a_len; i++) {
			sb.append(Integer.toHexString(a_data[i]));
			if (i < a_len - 1) {
				// After every 16th byte (index 15, 31, ...) the separator is ";" instead of ", ",
				// and the last byte always ends with ";". For example, {1, 2, 3} gives "1, 2, 3;".
				if ((i & 0xf) != 0xf) {
					sb.append(", ");
				} else {
					sb.append(";");
				}
			} else {
				sb.append(";");
			}
		}
		return sb.toString();
	}

	// common error handling
	private static void ErrorHandler(String a_line, int a_exitCode, long hcmEntry) {
		int cmErrCode;
		String acErrText;

		// This works only from the library's last error code, so it must run straight after the
		// CodeMeter call it reports on. It only logs and never throws, so the caller carries on.
		cmErrCode = CodeMeter.cmGetLastErrorCode();
		switch (cmErrCode) {
		case 0:
			// everything ok => no error message
			return;
		case 200:
			LOG.error(a_line + ": Corresponding entry not found.");
			break;
		case 201:
			LOG.error(a_line + ": Corresponding CmContainer not found.");
			break;
		case 106:
			LOG.error(a_line + ": Handle invalid! CmDongle removed?");
			break;
		case 209:
			LOG.error(a_line + ": No Product Item Options found.");
			break;
		default:
			// extended error handling
			acErrText = CodeMeter.cmGetLastErrorText();
			LOG.error(a_line + ": Other error occurred: " + "\"" + acErrText + "\"");
			break;
		}
	}

	// read the licence from CodeMeter and update License entry
	public static void readData(CodeMeterBoxEntry cmBoxEntry) {
		CodeMeter.CMACCESS cmAcc;
		long hcmEntry;
		int res = 0;
		CodeMeter.CMENTRYDATA pCmBoxEntry[] = new CodeMeter.CMENTRYDATA[0];

		int cmSize;

		cmAcc = new CodeMeter.CMACCESS();
		cmAcc.ctrl = 0x100;
		cmAcc.firmCode = cmBoxEntry.getEntryfirmCode();
		cmAcc.productCode = cmBoxEntry.getEntryproductCode();

		// access the CodeMeter
		hcmEntry = CodeMeter.cmAccess(2L, cmAcc);

		// handling the error case
		if (0 == hcmEntry) {
			ErrorHandler("CmAccess", 1, hcmEntry);
		}
		// first call with an empty array to query the number of entries
		cmSize = CodeMeter.cmGetInfo(hcmEntry, 4L, pCmBoxEntry);
		// With an empty array, cmGetInfo returns the entry count. A last error of 112 is taken as
		// the expected outcome here; any other code is logged.
		if (CodeMeter.cmGetLastErrorCode() != 112) {
			ErrorHandler("CmGetInfo (size)", 2, hcmEntry);
		}
		// if items have been found
		if (0 != cmSize) {
			pCmBoxEntry = new CodeMeter.CMENTRYDATA[cmSize];
			// The second call, given an array of the returned size, fills it in.
			cmSize = CodeMeter.cmGetInfo(hcmEntry, 4L, pCmBoxEntry);
			// handling the error case
			if (0 == res) {
				ErrorHandler("CmGetInfo (data)", 3, hcmEntry);
			}
			// iterate over all available entries
			for (int i = 0; i < pCmBoxEntry.length; i++) {
				// The low 16 bits of ctrl select the option, and the bits above are logged as its
				// extended type. For example, ctrl 0x10040 gives type 64 and extType 1.
				long type = pCmBoxEntry[i].ctrl & 0xffffL;
				long extType = pCmBoxEntry[i].ctrl >> 16;
				// default: length
				int len = pCmBoxEntry[i].data.length;

				// processing differs for different Options
				switch ((int) (pCmBoxEntry[i].ctrl & 0xffffL)) {
				// If an option type appears twice, the later entry overwrites the earlier one.
				// Options that are absent leave their field on cmBoxEntry as it was.
				case 1024:
					// Product Item Text Option
					LOG.debug("Product Item Text found. Length: " + len);
					// Only the Text option is decoded as text; every other known option is stored
					// as an xDump hex string.
					String temp = new String(pCmBoxEntry[i].data, StandardCharsets.UTF_16LE);
					cmBoxEntry.setEntryProductItemText(temp);
					break;

				case 2048:
					// Product Item Usage Period Option
					LOG.debug("Product Item Usage Period found. Length: " + len);
					cmBoxEntry.setEntryProductItemUsagePeriod(xDump(pCmBoxEntry[i].data, len));
					break;

				case 32:
					// Product Item Protected Data Option
					LOG.debug("Product Item Protected Data found. Length: " + len);
					cmBoxEntry.setEntryProductItemProtectedData(xDump(pCmBoxEntry[i].data, len));
					break;

				case 64:
					// Product Item Extended Protected Data Option
					LOG.debug("Product Item Extended Protected Data found. Length: " + len + ", Type: " + extType);
					cmBoxEntry.setEntryProductItemExtendedProtectedData(xDump(pCmBoxEntry[i].data, len));
					break;

				case 128:
					// Product Item Hidden Data Option
					LOG.debug("Product Item Hidden Data found. Length: " + len + ", Type: " + extType);
					cmBoxEntry.setEntryProductItemHiddenData(xDump(pCmBoxEntry[i].data, len));
					break;

				case 256:
					// Product Item Secret Data Option
					LOG.debug("Product Item Secret Data found. Length: " + len + ", Type: " + extType);
					cmBoxEntry.setEntryProductItemsecretData(xDump(pCmBoxEntry[i].data, len));
					break;

				case 512:
					// Product Item User Data Option
					LOG.debug("Product Item User Data found. Length: " + len);
					cmBoxEntry.setEntryProductItemUserData(xDump(pCmBoxEntry[i].data, len));
					break;

				default:
					// Unknown option types are logged and skipped.
					LOG.debug("Unknown Product Item Option detected. Type = " + type);
					break;
				}
			}
		} else {
			// no Product Item Options found
			LOG.debug("No Product Item Options found!");
		}
		// finish the CodeMeter access
		CodeMeter.cmRelease(hcmEntry);
	}
}
