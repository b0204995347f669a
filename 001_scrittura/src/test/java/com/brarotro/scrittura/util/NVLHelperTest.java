package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.prodinst.VariableImplLoader;

public class NVLHelperTest {
	/** Sort columns of a variable with no definition default to a blank, as NVL on Oracle, ISNULL otherwise. */
	@Test
	public void nvlPerDatabase() throws Exception {
		TestDb.start();
		VariableImplLoader.LoadVariableImpls();
		NVLHelper nvl = new NVLHelper(true);
		TestDb.setOracle(true);
		// Oracle treats '' as NULL, so its default is one space, while ISNULL takes ''. Id 99999
		// stands for a variable with no definition.
		assertEquals(" NVL(VAR99999 , ' ')", nvl.doNVL("VAR99999", 99999));
		TestDb.setOracle(false);
		assertEquals(" ISNULL(VAR99999 , '')", nvl.doNVL("VAR99999", 99999));
	}
}
