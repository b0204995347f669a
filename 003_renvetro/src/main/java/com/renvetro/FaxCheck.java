/*
 * Searches the stored variable blobs for one containing a given email body. It counts ids down
 * from 2259510 to 1 and prints each id that has a blob. It prints TRUE and stops at the first blob
 * whose EmailBody text contains "2342333".
 */
package com.renvetro;

import com.brarotro.scrittura.util.OraclePersistBlob;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

public class FaxCheck {

	public static void main(String[] args) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		Connection con = DriverManager.getConnection(System.getProperty("renvetro.jdbc.url", "jdbc:oracle:thin:@db-prod.example:1551:GOLPP1"),
				System.getProperty("renvetro.jdbc.user", "DB_USER"), System.getProperty("renvetro.jdbc.password", "DB_PASSWORD"));
		con.prepareStatement("select 1 from dual");
		for (int i = 2259510; i > 0; i--) {
			// The raw map is cast unchecked, and ids without a stored blob come back null and are
			// skipped silently.
			HashMap<String, String> m = (HashMap) OraclePersistBlob.loadBlob("scrittura_vars", con, i);
			if (m != null) {
				System.out.println(i);
				Object emailBody = m.get("EmailBody");
				if(emailBody != null && emailBody.toString().contains("2342333") ) {
					System.out.println("TRUE");
					break;
				}

			}
		}

	}
}
