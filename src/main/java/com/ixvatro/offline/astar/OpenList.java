package com.ixvatro.offline.astar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Nodes are kept sorted by ascending F, with an index by key for lookup.
 */
public class OpenList
{
	private final HashMap index = new HashMap();
	private final ArrayList list = new ArrayList();
	
	// PERFORMANCE-measurement. 
	public static int popMinCalls = 0;
	public static int enqueueCalls = 0;
	public static int enqueueByIndexCalls = 0;
	public static int decreaseKeyCalls = 0;
	
	public static void DumpCallStatistics()
	{
		System.out.println("***CALLS: #OpenList.popMin()=" + OpenList.popMinCalls) ;
		System.out.println("***CALLS: #OpenList.enqueue()=" + OpenList.enqueueCalls) ;
		System.out.println("***CALLS: #OpenList.enqueueByIndex()=" + OpenList.enqueueByIndexCalls) ;
		System.out.println("***CALLS: #OpenList.decreaseKey()=" + OpenList.decreaseKeyCalls) ;
	}

	public boolean contains(INode node)
	{
		return this.find(node) != null;
	}
	  
	public void decreaseKey(INode node, int key)
	{
		decreaseKeyCalls++;
		INode n = this.find(node);
		  
		// A node that is not already listed is ignored, not added.
		if (n != null)
		{
			// We need to remove the node from the list first, then
			this.list.remove(n);
		    
			// Add it back to the list with its new decreased key.
		    node.setF(key);
		    // F is set before enqueueing so the node is placed by its new key.
		    this.enqueue(node);
		}
	}

	public void enqueue(INode node)
	{
		enqueueCalls++;
	    // add directly if list is empty
	    if (this.list.size() == 0) {
	    	this.list.add(node);
	    	this.index.put(node.getKey(), node);
	    	return;
	    }
	    
	    // <optimization> skip some elements at the start of the list. assume sufficient
	    //                costs differance between neighbouring nodes on path.
	    int currentIndex = 0;
	    
	    // The step halves each round and stops once it is 4 or less, then a linear scan finishes.
	    // With 40 nodes it probes at steps 20, 10 and 5.
	    int skip= this.list.size() / 2;
	    while (skip > 4) {
	    	int nextIndex= currentIndex + skip;
	    	
    		if (((INode) this.list.get(nextIndex)).getF() <  node.getF()) {
    			currentIndex= nextIndex;
    		}
	    	skip = skip / 2; // skip shorter each time
	    }
	    enqueue(node, currentIndex);
	}
	
	public void enqueue(INode node, int currentIndex)
	{
		enqueueByIndexCalls++;
		boolean done = false;
		while (currentIndex < this.list.size())
		{
			// Strict > places a node after existing nodes with equal F, so ties are popped first
			// in, first out.
			if (((INode)(this.list.get(currentIndex))).getF() > node.getF())
			{
				this.list.add(currentIndex, node);
				done = true;
				break;
			}
			currentIndex++;
		}
		if (done == false)
		{
		// If the index has not been set the value is designated at the
		// end of the list.
			this.list.add(node);
		}
		
		this.index.put(node.getKey(), node);
	}
	
	public INode find(INode node)
	{
		return (INode)this.index.get(node.getKey());
	}

	public INode popMin()
	{
		popMinCalls++;
		// On an empty list this throws IndexOutOfBoundsException, so callers must check size()
		// first.
		INode n = (INode)this.list.get(0);
		this.list.remove(0);
		this.index.remove(n.getKey());
		return n;
	}

	public int size()
	{
		return this.list.size();
	}

	@Override
	public String toString()
	{
		String str = "";
		for (int i = 0; i < this.list.size(); i++) {
			str = str + ((INode)this.list.get(i)).getF() + ",";
		}
		return str;
	}
}
