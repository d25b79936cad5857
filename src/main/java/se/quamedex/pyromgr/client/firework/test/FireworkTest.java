/*
 * JUnit 4 test class whose test methods are named after firework operations such as JSON
 * conversion, effect counts, positions, pods, racks, ignitions and chains. JUnit runs
 * setUpBeforeClass once, then setUp, one test and tearDown for each test method, then
 * tearDownAfterClass; every one of these bodies is empty.
 */
package se.quamedex.pyromgr.client.firework.test;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FireworkTest
{

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception
	{
	}

	/**
	 * Called before each test method on a fresh instance, since JUnit 4 creates one instance per
	 * test.
	 */
	@Before
	public void setUp() throws Exception
	{
	}

	/**
	 * Runs after each test, including one that fails.
	 */
	@After
	public void tearDown() throws Exception
	{
	}

	/**
	 * With an empty body and no assertions, this test and each one after it pass when run.
	 */
	@Test
	public void testFromJSONObject()
	{
	}

	@Test
	public void testToJSONObject()
	{
	}

	@Test
	public void testValidateEffectCount()
	{
	}

	@Test
	public void testGetEffectCount()
	{
	}

	@Test
	public void testAddPos()
	{
	}

	@Test
	public void testAddPosInt()
	{
	}

	@Test
	public void testDelPos()
	{
	}

	@Test
	public void testGetPos()
	{
	}

	@Test
	public void testGetPositions()
	{
	}

	@Test
	public void testGetPositionsBoolean()
	{
	}

	@Test
	public void testGetNumPods()
	{
	}

	@Test
	public void testGetPodFromChan()
	{
	}

	@Test
	public void testGetPodsBoolean()
	{
	}

	@Test
	public void testGetNumRacks()
	{
	}

	@Test
	public void testGetRackFromID()
	{
	}

	@Test
	public void testChangeRackKey()
	{
	}

	@Test
	public void testAddIgnition()
	{
	}

	@Test
	public void testDelIgnitionInt()
	{
	}

	@Test
	public void testDelIgnitionFireworkIgnition()
	{
	}

	@Test
	public void testDupIgnitionInt()
	{
	}

	@Test
	public void testDupIgnitionFireworkIgnition()
	{
	}

	@Test
	public void testGetIgnition()
	{
	}

	@Test
	public void testGetIgnitionAtIndex()
	{
	}

	@Test
	public void testGetIgnitionAtVisibleIndex()
	{
	}

	@Test
	public void testGetIndexForIgnition()
	{
	}

	@Test
	public void testGetVisiblePositionForTime()
	{
	}

	@Test
	public void testGetInsertPositionForTime()
	{
	}

	@Test
	public void testGetNumIgnitions()
	{
	}

	@Test
	public void testGetNumVisibleIgnitions()
	{
	}

	@Test
	public void testGetNumSavedIgnitions()
	{
	}

	@Test
	public void testSetNumSavedIgnitions()
	{
	}

	@Test
	public void testInsertChain()
	{
	}

	@Test
	public void testDelChain()
	{
	}

	@Test
	public void testUpdateChain()
	{
	}

	@Test
	public void testGetNextNonChained()
	{
	}

	@Test
	public void testGetPrevNonChained()
	{
	}

	@Test
	public void testGetTimeByInTime()
	{
	}

	@Test
	public void testSetEffect()
	{
	}

	@Test
	public void testSetDelay()
	{
	}

	@Test
	public void testSetIgnorePrefire()
	{
	}

	@Test
	public void testSetInTime()
	{
	}

	@Test
	public void testSetTime()
	{
	}

	@Test
	public void testCountEffect()
	{
	}

	@Test
	public void testGetUsage()
	{
	}

	@Test
	public void testSubtractEffectFromCount()
	{
	}

	@Test
	public void testUpdateVisibleIgnitions()
	{
	}

}
