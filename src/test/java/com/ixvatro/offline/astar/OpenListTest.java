/*
 * Fills OpenList with twenty nodes, lowers one node's cost through decreaseKey and drains the list
 * with popMin. The costs must come out non-decreasing, and among equal costs the node enqueued
 * first must leave first.
 */
package com.ixvatro.offline.astar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenListTest {

	/**
	 * A minimal INode: a key to look nodes up by and a cost f that decreaseKey can change.
	 */
	private static class Node implements INode {
		final String key;
		int f;

		Node(String key, int f) {
			this.key = key;
			this.f = f;
		}

		public Object getKey() {
			return key;
		}

		public int getF() {
			return f;
		}

		public void setF(int f) {
			this.f = f;
		}
	}

	@Test
	public void popsNodesByCostThenArrival() {
		OpenList open = new OpenList();
		// Enough nodes that enqueue takes its skipping steps before the linear scan.
		int[] costs = { 50, 3, 77, 20, 20, 9, 64, 41, 12, 88, 30, 5, 71, 26, 59, 14, 95, 33, 47, 20 };
		Node firstTwenty = null;
		for (int i = 0; i < costs.length; i++) {
			Node n = new Node("n" + i, costs[i]);
			if (costs[i] == 20 && firstTwenty == null) {
				firstTwenty = n;
			}
			open.enqueue(n);
		}

		// A cheaper path to n9 moves it to the front; an unknown node is not added.
		open.decreaseKey(new Node("n9", 88), 1);
		// A key not in the list leaves the size at 20.
		open.decreaseKey(new Node("absent", 99), 0);
		assertEquals(costs.length, open.size());

		assertEquals("n9", open.popMin().getKey());
		int last = -1;
		INode firstOfTies = null;
		while (open.size() > 0) {
			INode n = open.popMin();
			assertTrue(n.getF() >= last);
			if (n.getF() == 20 && firstOfTies == null) {
				firstOfTies = n;
			}
			last = n.getF();
		}
		// The cost 20 occurs at n3, n4 and n19, and n3, enqueued first, must be the first of them
		// out.
		assertSame(firstTwenty, firstOfTies);
		assertFalse(open.contains(firstTwenty));
	}
}
