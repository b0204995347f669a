/*
 * Copies a range of process records into the LOAN_DATA table, one row per id. For each id it reads
 * version, lock, folder and annotation fields with one joined query, loads a variable map from the
 * scrittura_vars blob, and keeps only the keys listed in columnMap. Each kept value is turned into
 * a quoted literal and normalized, and toParameter unquotes it again just before binding to a
 * prepared INSERT. Each id is committed on its own. Processed ids go to a file named after the
 * start id, blank-queue ids go to MissingPackets, and collected errors are appended to a file
 * named log.
 */
package com.renvetro;

import com.brarotro.scrittura.util.OraclePersistBlob;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MigrationScript {

	public MigrationScript() {

	}
	/**
	 * All work runs in this constructor. args[0] and args[1] are the inclusive first and last id,
	 * and fewer than two arguments or non-numeric text throw before the loop starts.
	 */
	public MigrationScript(String[] args) {
		new MigrationScript();
		List<String> errorMessage = new ArrayList<String>();
		Connection con = null;
		Statement stmt = null;
		Statement stmt1 = null;

		List<Integer> idList = new ArrayList<Integer>();
		// Renames CURRENT_MANUAL_QUEUE values; lookups use the value with its quotes removed and
		// trimmed, so Actioned becomes Approved Notices.
		Map<String, String> workFlowMap = new HashMap<String, String>();
		workFlowMap.put("Unidentified_Documents", "Notices To Be Indexed");
		workFlowMap.put("To_Be_Actioned", "Notices To Be Processed");
		workFlowMap.put("Inbound_Document_Review", "Notices To Be Approved");
		workFlowMap.put("Actioned", "Approved Notices");
		workFlowMap.put("Pending_Deletion", "Document Pending Deletion");

		// Same renaming for DOC_ACTION values, e.g. To Be Reviewed becomes Notices To Be Reviewed.
		Map<String, String> docActionMap = new HashMap<String, String>();
		docActionMap.put("To Be Indexed", "Notices To Be Indexed");
		docActionMap.put("To Be Reviewed", "Notices To Be Reviewed");
		docActionMap.put("To Be Deleted", "Notices To Be Deleted");
		docActionMap.put("To Be Actioned", "Notices To Be Actioned");

		// Maps upper-cased blob variable names to LOAN_DATA column names. Blob keys are
		// upper-cased before lookup, so case does not matter, and any key missing here is dropped.
		Map<String, String> columnMap = new HashMap<String, String>();
		columnMap.put("AGENTBANK", "AGENT_BANK");
		columnMap.put("BORROWER", "BORROWER");
		columnMap.put("BUSINESS", "BUSINESS");
		columnMap.put("CUSIP", "CUSIP");
		columnMap.put("CLASS", "CLASS");
		columnMap.put("CLEARPARID", "CLEARPAR_ID");
		columnMap.put("CONTRACTREFERENCE", "CONTRACT_REFERENCE");
		columnMap.put("COUNTERPARTY", "COUNTERPARTY");
		columnMap.put("CURRENCY", "CURRENCY");
		columnMap.put("CURRENTMANUALQUEUE", "CURRENT_MANUAL_QUEUE");
		columnMap.put("DBANAME", "DBA_NAME");
		columnMap.put("DEAL", "DEAL");
		columnMap.put("DELETIONAPPROVEDDATE", "DELETION_APPROVED_DATE");
		columnMap.put("DELIVERYTRACKINGNUMBER", "DELIVERY_TRACKING_NUMBER");
		columnMap.put("DOCACTION", "DOC_ACTION");
		columnMap.put("DOCUMENTRECEIVEDDATE", "DOCUMENT_RECEIVED_DATE");
		columnMap.put("DOCUMENTTYPE", "DOCUMENT_TYPE");
		columnMap.put("EFFECTIVEDATE", "EFFECTIVE_DATE");
		columnMap.put("EMAILFROM", "EMAIL_FROM");
		columnMap.put("EMAILSUBJECT", "EMAIL_SUBJECT");
		columnMap.put("ENTITYNAME", "ENTITY_NAME");
		columnMap.put("FATCACLASSIFICATION", "FATCA_CLASSIFICATION");
		columnMap.put("FATCACOMPLIANT", "FATCA_COMPLIANT");
		columnMap.put("FACILITY", "FACILITY");
		columnMap.put("FLEXCUBEACCOUNTNUMBER", "FLEXCUBE_ACCOUNT_NUMBER");
		columnMap.put("FOREIGNTAXID", "FOREIGN_TAX_ID");
		columnMap.put("FORMTYPE", "FORM_TYPE");
		columnMap.put("FORMVERSIONTYPE", "FORM_VERSION_TYPE");
		columnMap.put("FUNDMANAGER", "FUND_MANAGER");
		columnMap.put("GIINNUMBER", "GIIN_NUMBER");
		columnMap.put("INBOUNDMAKERSOEID", "INBOUND_MAKER_SOEID");
		columnMap.put("INTERESTAMOUNT", "INTEREST_AMOUNT");
		columnMap.put("INVESTORNAME", "INVESTOR_NAME");
		columnMap.put("LASTEDITUSER", "LAST_EDIT_USER");
		columnMap.put("LASTFORWARDUSER", "LAST_FORWARD_USER");
		columnMap.put("LOANADMIN", "LOAN_ADMIN");
		columnMap.put("LOANADMIN2", "LOAN_ADMIN2");
		columnMap.put("LOANTYPE", "LOAN_TYPE");
		columnMap.put("MEICODE", "MEI_CODE");
		columnMap.put("NUMBEROFPAGES", "NUMBER_OF_PAGES");
		columnMap.put("PRINCIPALAMOUNT", "PRINCIPAL_AMOUNT");
		columnMap.put("PROCESSINGDATE", "PROCESSING_DATE");
		columnMap.put("READYFORGPRS", "READY_FOR_GPRS");
		columnMap.put("REGION", "REGION");
		columnMap.put("RISK", "RISK");
		columnMap.put("SUBGROUP", "SUBGROUP");
		columnMap.put("TAXIDENTIFICATIONNUMBER", "TAX_IDENTIFICATION_NUMBER");
		columnMap.put("TICKETID", "TICKET_ID");
		columnMap.put("TRADEID", "TRADE_ID");
		columnMap.put("VALIDATIONSTATUS", "VALIDATION_STATUS");
		columnMap.put("TAXDOCUMENTATIONEXPIRATIONDATE",
				"TAX_DOC_EXPIRATION_DATE");
		// These keys are written in mixed case and upper-cased so they match the upper-cased blob
		// keys.
		columnMap.put("CH3FeeTaxRate".toUpperCase(), "CH3_FEE_TAX_RATE");
		columnMap.put("CH3IntTaxRate".toUpperCase(), "CH3_INT_TAX_RATE");
		columnMap.put("ClearPar".toUpperCase(), "CLEAR_PAR");
		columnMap.put("EMAILBODY".toUpperCase(), "EMAIL_BODY");
		columnMap.put("FATCAFeeTaxRate".toUpperCase(), "FATCA_FEE_TAX_RATE");
		columnMap.put("FATCAIntTaxRate".toUpperCase(), "FATCA_INT_TAX_RATE");
		columnMap.put("ImageFilename".toUpperCase(), "IMAGE_FILENAME");
		columnMap.put("ImageTextFilename".toUpperCase(), "IMAGE_TEXT_FILENAME");
		columnMap.put("RejectionReason".toUpperCase(), "REJECTION_REASON");
		columnMap.put("ReasonForTaxRate".toUpperCase(), "REASON_FOR_TAXRATE");
		columnMap.put("PaperTrades".toUpperCase(), "PAPER_TRADES");
		columnMap.put("SignedAssignmentAndAcceptanceDoc".toUpperCase(),
				"SIGNED_ACCEPTANCE_DOC");
		columnMap.put("PositionConfirmationFromBothCounterparties"
				.toUpperCase(), "POSITION_CONFIRMATION");
		columnMap.put("CreditAgreementPrintoutOrThirdPartySummarySheet"
				.toUpperCase(), "CREDIT_AGREEMENT_PRINTOUT");
		columnMap.put("ValidationSheet".toUpperCase(), "VALIDATION_SHEET");
		columnMap.put("PaydownOrGlobalApplied".toUpperCase(),
				"PAYDOWN_GLOBAL_APPLIED");
		columnMap.put("ScreenPrintOfParticipantScreen".toUpperCase(),
				"SCREEN_PRINT");
		columnMap.put("ConfirmationOfInvestorCreation".toUpperCase(),
				"CONFIRMATION_INVESTOR_CREATION");
		columnMap.put("AdministrativeDetails".toUpperCase(),
				"ADMINISTRATIVE_DETAILS");
		columnMap.put("InvestorTypeConfirmation".toUpperCase(),
				"INVESTOR_TYPE_CONFIRMATION");
		columnMap.put("AffiliateLetter".toUpperCase(), "AFFILIATE_LETTER");
		columnMap.put("TypeOfConsent".toUpperCase(), "TYPE_OF_CONSENT");
		columnMap.put("IssuingBankOrSwinglineConsent".toUpperCase(),
				"ISSUING_BANK");
		columnMap.put("TradeWithCitiAsLender".toUpperCase(),
				"CITI_LENDER_TRADE");
		columnMap.put("SignatureDateonForm".toUpperCase(),
				"SIGNATURE_DATE_ON_FORM");
		columnMap.put("FlexcubeTicketRecon".toUpperCase(),
				"FLEXCUBE_TICKET_RECON");
		columnMap.put("DocConfirmationStatus".toUpperCase(),
				"DOC_CONFIRMATION_STATUS");
		columnMap.put("WireRequest".toUpperCase(), "WIRE_REQUEST");
		columnMap.put("AssignmentFeeWired".toUpperCase(),
				"ASSIGNMENT_FEE_WIRED");
		columnMap.put("ProcessedInFlexCube".toUpperCase(),
				"PROCESSED_IN_FLEXCUBE");
		columnMap.put("ManualDCFAdjustment".toUpperCase(),
				"MANUAL_DCF_ADJUSTMENT");
		columnMap.put("AssignmentFeeAmount".toUpperCase(),
				"ASSIGNMENT_FEE_AMOUNT");
		columnMap.put("RevolvingCredit".toUpperCase(), "REVOLVING_CREDIT");
		columnMap.put("ConfirmedActivityWithoutAgency".toUpperCase(),
				"CONFIRMED_ACTIVITY");

		int count = 0;
		try {
			// Connection settings come from the renvetro.jdbc.* system properties, falling back to
			// built-in defaults.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			con = DriverManager.getConnection(System.getProperty("renvetro.jdbc.url", "jdbc:oracle:thin:@db-dev.example:1521:GOLPD1"),
					System.getProperty("renvetro.jdbc.user", "DB_USER"), System.getProperty("renvetro.jdbc.password", "DB_PASSWORD"));
			// With auto-commit off, each id's insert is committed or rolled back on its own
			// further down.
			con.setAutoCommit(false);
			stmt = con.createStatement();
			stmt1 = con.createStatement();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		ResultSet rs = null;
		String query = null;
		Integer start = Integer.parseInt(args[0]);
		Integer end = Integer.parseInt(args[1]);
		// Builds every id in the range, e.g. 100 and 102 give 100, 101, 102; a start above the end
		// gives an empty list and nothing is processed.
		for (int i = start; i <= end; i++) {
			idList.add(i);
		}

		BufferedWriter bw1 = null;
		BufferedWriter bw2 = null;
		try {
			// FileWriter without append replaces any existing file. Naming the processed file
			// after the start id, e.g. 100.processed, keeps runs over different ranges apart.
			bw1 = new BufferedWriter(new FileWriter(start + ".processed"));
			bw2 = new BufferedWriter(new FileWriter("MissingPackets"));

		} catch (IOException e2) {
			e2.printStackTrace();
		}

		for (Integer id : idList) {
			String line = null;
			// The subquery keeps only annotations with the newest TIMESTAMP for this PIID. The
			// LEFT JOIN keeps the row when wf_qmembers has no entry for it. The id is an Integer
			// from the range, so only digits are spliced into the SQL.
			query = new String(
					new StringBuilder(
							"SELECT A.PIID,A.VERSION,A.DMSDOC,B.LOCKTIME, A.LOCKUSER, UPDUSER, DMSFOLDER, ENQUEUETIME, C.ANNID, C.TIMESTAMP ")
							.append("FROM  FA_0 A LEFT JOIN wf_qmembers d ON A.PIID = d.PIID,  SCRITTURA_PRODINST B, SCRITTURA_ANNOTATION C  where A.PIID = B.PIID AND A.PIID = C.PIID")
							.append(" AND A.PIID =  ").append(id)
							.append(" and C.TIMESTAMP = (select MAX(TIMESTAMP) from SCRITTURA_ANNOTATION where piid = ")
							.append(id).append(")").toString());
			try {
				rs = stmt1.executeQuery(query);
			} catch (SQLException e) {
				errorMessage.add(new StringBuilder("Errored Out While executing the Query : ").append(query)
						.toString());
				e.printStackTrace();
			}
			String version = null;
			String dmsdoc = null;
			String piid = null;
			String lockTime = null;
			String lockUser = null;
			String updUser = null;
			String folder = null;
			String annId = null;
			String wfTime = null;
			try {
				// When several rows match, e.g. two annotations sharing the newest timestamp, each
				// field keeps the last row's value; with no rows every field stays null and is
				// bound as null later.
				while (rs.next()) {

					version = rs.getString("VERSION");
					dmsdoc = rs.getString("DMSDOC");
					piid = rs.getString("PIID");
					lockTime = rs.getString("LOCKTIME");
					lockUser = rs.getString("LOCKUSER");
					updUser = rs.getString("UPDUSER");
					folder = rs.getString("DMSFOLDER");
					annId = rs.getString("ANNID");
					wfTime = rs.getString("ENQUEUETIME");
				}
			} catch (SQLException e) {
				errorMessage.add(new StringBuilder(
						"Errored Out when Travesring the ResultSet for PIID : ").append(id).append(":")
						.append(e.getMessage()).toString());
				e.printStackTrace();
			}
			try {
				rs.close();
			} catch (SQLException e) {
				errorMessage.add(new StringBuilder("Errored Out when closing the ResultSet for PIID : ").append(id)
						.append(":").append(e.getMessage()).toString());
				e.printStackTrace();
			}
			// Insertion order here fixes the column order and the parameter order of the INSERT,
			// so both must come from the same pass.
			Map<String, String> finalMap = new LinkedHashMap<String, String>();
			HashMap<String, String> m = null;
			try {
				m = (HashMap) OraclePersistBlob.loadBlob("scrittura_vars",
						con, id);
			} catch (ClassNotFoundException e1) {
				errorMessage.add(new StringBuilder(
						"Errored Out ClassNotFoundException for PIID : ").append(id).append(":")
						.append(e1.getMessage()).toString());
				e1.printStackTrace();
			} catch (SQLException e1) {
				errorMessage.add(new StringBuilder("Errored Out SQLException for PIID : ").append(id).append(":")
						.append(e1.getMessage()).toString());
				e1.printStackTrace();
			} catch (IOException e1) {
				errorMessage.add(new StringBuilder("Errored Out IOException for PIID : ").append(id).append(":")
						.append(e1.getMessage()).toString());
				e1.printStackTrace();
			}
			try {
				// An id with no stored blob is skipped entirely: nothing is inserted and it is not
				// written to the processed file.
				if (m == null)
					continue;
				Iterator it = m.entrySet().iterator();
				while (it.hasNext()) {

					Map.Entry pair = (Map.Entry) it.next();
					// Cuts the quoted value out of the entry's text. For text like valueStr="abc",
					// value=..., the cut from valueStr= to two characters before value= drops the
					// ", " separator and leaves valueStr="abc". Cutting from the first quote
					// leaves "abc" with its double quotes. If a marker or quote is missing,
					// substring throws and the whole id is skipped by the catch at the end.
					line = pair.getValue().toString();
					int j = line.indexOf("valueStr=");
					int k = line.indexOf("value=");
					String value = line.substring(j, k - 2);
					j = value.indexOf("\"");
					String keyValue = value.substring(j, value.length());
					if (columnMap.containsKey(pair.getKey().toString().toUpperCase())) {
						finalMap.put(columnMap.get(pair.getKey().toString().toUpperCase()), keyValue.toString());
					}
				}
				StringBuffer insertQuery = new StringBuffer("INSERT INTO LOAN_DATA(ID,");
				StringBuffer columns = new StringBuffer();
				StringBuffer values = new StringBuffer();
				List<String> params = new ArrayList<String>();
				try {

					for (Map.Entry<String, String> entry : finalMap.entrySet()) {
						// A manual queue that is empty or blank once quotes are removed, e.g. "
						// ", sends the piid to MissingPackets, and that column is left out of the
						// insert. Other empty values are simply skipped.
						if (entry.getKey().equalsIgnoreCase("CURRENT_MANUAL_QUEUE")
								&& entry.getValue() != null
								&& entry.getValue().replaceAll("\"", "").trim()
										.length() == 0) {
							bw2.write(piid);
							bw2.newLine();
							bw2.flush();
						} else if (entry.getValue() != null
								&& entry.getValue().replaceAll("\"", "")
										.length() > 0 ) {

							// Apostrophes in the text, and every EMAIL_BODY value, need the
							// escaping pass below.
							boolean flag = false;
							if (entry.getValue().contains("'")
									|| entry.getKey().equalsIgnoreCase(
											"EMAIL_BODY")) {
								flag = true;
							}
							// Swaps the outer double quotes for single quotes: "abc" becomes
							// 'abc'. Inner double quotes before the last one are kept.
							String val = entry.getValue().replaceFirst("\"",
									"'");

							val = val.substring(0, val.lastIndexOf("\"")) + "'";
							if (flag) {
								// Keeps at most 4000 characters, counting the opening quote, and
								// re-adds a closing quote, so at most 3999 characters of text
								// survive.
								if (val.length() > 4000) {
									val = val.substring(0, 4000) + "'";
								}
								val = val.substring(1, val.length() - 1);

								// Doubles inner apostrophes, e.g. 'O'Neil' becomes 'O''Neil';
								// toParameter later restores O'Neil for binding.
								val = val.replaceAll("'", "''");
								val = "'" + val + "'";
							}
							if (entry.getKey().equalsIgnoreCase(
									"CURRENT_MANUAL_QUEUE")) {
								if (entry.getValue() != null
										&& entry.getValue().trim().length() == 0) {
									bw2.write(finalMap.get(id));
									bw2.newLine();
									bw2.flush();
								}
								// The whole quoted value is swapped for the renamed queue, e.g.
								// 'Actioned' becomes 'Approved Notices'; unlisted values pass
								// through unchanged.
								if (workFlowMap.containsKey(val.replaceAll("'",
										"").trim())) {
									val = val
											.replaceAll(
													val,
													"'"
															+ workFlowMap.get(val
																	.replaceAll(
																			"'",
																			"")
																	.trim())
															+ "'");
								}
							}

							if (entry.getKey().equalsIgnoreCase("DOC_ACTION")) {
								// Same whole-value renaming for DOC_ACTION.
								if (docActionMap.containsKey(val.replaceAll("'", "").trim())) {
									val = val
											.replaceAll(
													val,
													"'"
															+ docActionMap
																	.get(val
																			.replaceAll(
																					"'",
																					"")
																			.trim())
															+ "'");
								}

							}
							if (entry.getKey().equalsIgnoreCase("EFFECTIVE_DATE")
									|| entry.getKey().equalsIgnoreCase(
											"PROCESSING_DATE")) {
								// A date with letters, such as '01 Jun 2015', is read as 01Jun2015
								// and rewritten as '20150601'. The quote character falls outside
								// the letter range, so only the date text decides. An unparseable
								// date throws ParseException and ends this id's value loop.
								if (containCharacters(val.replaceAll(" ", ""))) {
									final SimpleDateFormat sdf_format = new SimpleDateFormat(
											"yyyyMMdd");
									final SimpleDateFormat sdf_parse = new SimpleDateFormat(
											"ddMMMyyyy", Locale.ENGLISH);
									val = sdf_format.format(sdf_parse
											.parse(val.replaceAll("'", "").replaceAll(" ", "")));
									val = "'" + val + "'";

								} else {
									// Dates of digits only are kept, with their spaces removed.
									val = val.replaceAll(" ", "");
								}
							}
							if (entry.getKey().equalsIgnoreCase("RISK")) {
								if (entry.getValue() != null
										&& entry.getValue().trim().length() > 0) {
									// Keeps the first character after the opening quote.
									val = "'" + val.charAt(1) + "'";
								} else {
									val = null;
								}
							}
							if (entry.getKey().equalsIgnoreCase(
									"PRINCIPAL_AMOUNT")
									|| entry.getKey().equalsIgnoreCase(
											"INTEREST_AMOUNT")) {
								// Drops thousands separators, e.g. '1,250.00' becomes '1250.00'.
								val = val.replaceAll(",", "");
							}
							// Column, placeholder and parameter are added together so their
							// positions stay aligned.
							columns.append(entry.getKey() + ",");
							values.append("?,");
							params.add(toParameter(val));
						}
					}
				} catch (Exception e) {
					// Any failure while normalizing is logged and ends the value loop, but the
					// INSERT below still runs with the columns gathered so far.
					errorMessage.add(new StringBuilder(
							"Errored Out during Rollback for PIID : ").append(id).append(":")
							.append(e.getMessage()).toString());
					e.printStackTrace();
				}
				// Fixed columns follow the blob columns in exactly the order their placeholders
				// and parameters are appended below.
				columns.append("VERSION,");
				columns.append("DMSDOC,");
				columns.append("LOCKTIME,");
				columns.append("LOCKUSER,");
				columns.append("DMSFOLDER,");
				columns.append("LATEST_INTERNAL_COMMENT,");
				columns.append("UPDUSER,");
				columns.append("WORKFLOW_STEP_ENTRY_TIMESTAMP");

				values.append("?,");
				params.add(version);
				values.append("?,");
				params.add(dmsdoc);

				// With no lock time the text "null" is written as the SQL literal and no parameter
				// is added; the cut to 19 characters drops any fraction, e.g. "2015-03-01
				// 10:00:00.0" becomes "2015-03-01 10:00:00".
				values.append(lockTime == null ? null
						: "TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS')");
				if (lockTime != null) {
					params.add(lockTime.substring(0, 19));
				}
				values.append(",");
				values.append("?,");
				params.add(lockUser);
				values.append("?,");
				params.add(folder);
				values.append("?,");
				// The latest annotation id is stored in LATEST_INTERNAL_COMMENT.
				params.add(annId);
				values.append("?,");
				params.add(updUser);
				// A null enqueue time works like the lock time: the literal null is written and no
				// parameter is added, keeping the parameter count equal to the placeholders.
				values.append(wfTime == null ? null
						: "TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS')");
				if (wfTime != null) {
					params.add(wfTime.substring(0, 19));
				}

				insertQuery.append(columns);
				insertQuery.append(") " + "VALUES(?,");
				// piid goes first because the ID placeholder comes before all the others in
				// VALUES(?,.
				params.add(0, piid);
				insertQuery.append(values);
				insertQuery.append(")");
				try {
					// Every parameter is bound as a string, and the database converts it to the
					// column's type.
					PreparedStatement insert = con.prepareStatement(insertQuery.toString());
					try {
						for (int p = 0; p < params.size(); p++) {
							insert.setString(p + 1, params.get(p));
						}
						insert.executeUpdate();
					} finally {
						insert.close();
					}

					stmt.executeBatch();
					// Committing per id means a later failure cannot undo rows already inserted.
					con.commit();
					count++;
					// Only ids whose insert committed are listed in the processed file.
					bw1.write(new StringBuilder("Processed :").append(id)
							.toString());

					bw1.flush();
					bw1.newLine();
				} catch (SQLException e) {
					e.printStackTrace();
					errorMessage.add(new StringBuilder(
							"Errored Out for SQL Exception for PIID : ").append(id).append(":")
							.append(e.getMessage()).toString());

					try {
						// Rollback discards only this id's uncommitted insert.
						con.rollback();
					} catch (SQLException e1) {
						errorMessage.add(new StringBuilder(
								"Errored Out during Rollback for PIID : ")
								.append(id).append(":")
								.append(e.getMessage()).toString());
						e1.printStackTrace();
					}
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
			} catch (NullPointerException e) {
				errorMessage.add(new StringBuilder(
						"Errored Out for SQL Exception for PIID : ").append(id).append(":")
						.append(e.getMessage()).toString());
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				errorMessage.add(new StringBuilder(
						"Errored Out while reading the blob values for PIID : ").append(id).append(":")
						.append(e.getMessage()).toString());
				e.printStackTrace();
			}
		}
		try {

			// Opened in append mode, so messages from repeated runs build up in one file. Nothing
			// is written until every id has been tried.
			BufferedWriter bw = new BufferedWriter(new FileWriter("log", true));
			for (String message : errorMessage) {
				bw.write(message);
				bw.newLine();
				bw.flush();
			}
			bw.close();
		} catch (Exception e) {
			System.out.println("Error while writing to the file");
			e.printStackTrace();
		}

	}

	public static void main(String[] args) throws Exception {
		new MigrationScript(args);
		
	}

	/**
	 * Reverses the literal form built above: 'O''Neil' yields O'Neil, a bare null yields null, and
	 * the text "null" also becomes a real null.
	 */
	private static String toParameter(String literal) {
		if (literal == null) {
			return null;
		}
		String text = literal;
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			text = text.substring(1, text.length() - 1).replace("''", "'");
		}
		return "null".equals(text) ? null : text;
	}

	/**
	 * Returns true when any character's code is from 65 to 123, which covers A–Z, a–z, the six
	 * symbols between them, and {. For example, 01Jun2015 gives true and 20150601 gives false.
	 */
	public static boolean containCharacters(String s){
		for(Character c : s.toCharArray()){
			int code=( int) c;
			if(code>=65 && code<=123){
				return true;
			}
		}
		return false;

	}
}
