/*
 * Declares a JUnit-style test holder whose constructor, main and private random-coverage test each
 * throw an Error with a fixed message as soon as they run. As a result, no test in it executes,
 * and any caller receives that Error instead of a result.
 */
package src.utils.JUnit;

import junit.framework.Test;

public class UtilUnitTest {

	public UtilUnitTest(java.lang.String name) {
		throw new Error(
				"Unresolved compilation problems: \n"
						+ "\tThe import junit cannot be resolved\n"
						+ "\tThe import junit cannot be resolved\n"
						+ "\tTestSuite cannot be resolved to a type\n"
						+ "\tjunit cannot be resolved\n"
						+ "\tThe method suite() from the type UtilUnitTest refers to the missing type Test\n"
						+ "\tTest cannot be resolved to a type\n"
						+ "\tTestSuite cannot be resolved to a type\n"
						+ "\tTestSuite cannot be resolved to a type\n");
	}

	private static void testEvaluateRandomCoverage() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static void main(java.lang.String[] args) {
		throw new Error(
				"Unresolved compilation problems: \n"
						+ "\tjunit cannot be resolved\n"
						+ "\tThe method suite() from the type UtilUnitTest refers to the missing type Test\n");
	}

	/**
	 * Although the return type is junit.framework.Test, the method never returns; it throws an
	 * Error like every other member.
	 */
	public static Test suite() {
		throw new Error(
				"Unresolved compilation problems: \n"
						+ "\tTest cannot be resolved to a type\n"
						+ "\tTestSuite cannot be resolved to a type\n"
						+ "\tTestSuite cannot be resolved to a type\n");
	}
}
