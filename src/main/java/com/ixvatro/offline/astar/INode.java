package com.ixvatro.offline.astar;

/**
 * A node of the A* search as the OpenList holds it: ordered by its F cost (path cost so far plus
 * the estimate to the goal) and found again by its key.
 */
public interface INode {

	/**
	 * Returns the key that identifies the node; two node objects for the same place must give
	 * equal keys, because the list finds nodes by key.
	 */
	Object getKey();

	int getF();

	void setF(int f);
}
