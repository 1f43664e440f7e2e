/*
 * Exercises DExecutor word splitting and DMatcher scoring against the dictionary loaded at
 * start-up, so each test calls CMISTestSupport.root first.
 */
package com.lanrovio.cmis.pub.digester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Word splitting and matching with the dictionary the start-up loads (digester.dict.file).
 */
public class DMatcherTest {

	@Test
	public void addressesSplitIntoDictionaryWordsAndMatch() throws Exception {
		CMISTestSupport.root();
		List<String> words = new ArrayList<String>();
		for (DWord word : DExecutor.doSplit("北京市朝阳区建国路88号"))
			words.add(word.getWord());
		assertEquals("[北京市, 朝阳区, 建国路, 88, 号]", words.toString());

		double same = DMatcher.doMatch("北京市朝阳区建国路88号", "北京市朝阳区建国路88号", DMatcher.MATCH_USE_TYPE_ADDRESS);
		double other = DMatcher.doMatch("北京市朝阳区建国路88号", "北京市海淀区中关村1号", DMatcher.MATCH_USE_TYPE_ADDRESS);
		assertTrue(same + " > " + other, same > other);
		// An empty first text is expected to score -9999 instead of a similarity.
		assertEquals(-9999, DMatcher.doMatch("", "北京", DMatcher.MATCH_USE_TYPE_COMMON), 0);
	}

	@Test
	public void textEndingWithALineBreakSplitsWithStartPositions() throws Exception {
		CMISTestSupport.root();
		List<DWord> words = DExecutor.doSplit("北京市朝阳区\n");
		assertEquals("北京市", words.get(0).getWord());
		assertEquals("朝阳区", words.get(1).getWord());
		// doSplitSubSegment2 keeps an unknown leading character as its own word. Positions count
		// characters from the start: x at 0, 北京市 at 1, and 朝阳区 at 4, after 北京市's three characters.
		List<DWord> backward = DExecutor.doSplitSubSegment2("x北京市朝阳区");
		assertEquals("[x, 北京市, 朝阳区]", backward.toString());
		assertEquals(0, backward.get(0).getPosition());
		assertEquals(1, backward.get(1).getPosition());
		assertEquals(4, backward.get(2).getPosition());
	}
}
