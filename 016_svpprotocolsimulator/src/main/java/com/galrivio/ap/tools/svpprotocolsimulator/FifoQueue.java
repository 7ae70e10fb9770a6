package com.galrivio.ap.tools.svpprotocolsimulator;

import java.util.LinkedList;

/**
 * 
 * FifoQueue is a simple FIFO queue.
 * The elements of the queue are Strings.
 * 
 *
 */
public class FifoQueue
{
	private int maxSize;            //maximum number of elements in the queue
	private LinkedList<String> storageArea;   //linked list to store the elements
	private LinkedList<String> storageArea2;  //linked list to store possible second part of the element


	public FifoQueue(int maxSize)
	{
			/**
			* Constructor for the FifoQueue.
			* The size of the queue is specified as a parameter.
			* @param  maxSize  maximum number of elements in the queue
			*/
		this.maxSize = maxSize;
		storageArea = new LinkedList<String>();
		storageArea2 = new LinkedList<String>();
	}



	public int offer(String element, String element2)
	{
			/**
			* Add an element to the queue.
			* The new element is added. If the queue is already full,
			* the oldest element is removed first.
			* @param  element  string to be added to the queue
			* @param  element2  second part of the element
			* @return  returns -1 if the queue was not yet full or
			*          returns the removed element parsed as an integer if the queue was full
			*
			*/

			int rc = -1;

			if(storageArea.size() < maxSize)
			{
				// Both lists always change together, so one index names a pair. New pairs go to
				// index 0, so indices count from the newest.
				storageArea.addFirst(element);
				storageArea2.addFirst(element2);
			}
			else
			{
				// When full, the oldest element is the one at the end. It must parse as an
				// integer, or NumberFormatException is thrown here before anything is removed.
				// With maxSize 0 or less, getLast throws NoSuchElementException on the empty list.
				String lastOi =  new String(storageArea.getLast());
				rc = Integer.parseInt(lastOi);
				storageArea.removeLast();
				storageArea2.removeLast();

				storageArea.addFirst(element);
				storageArea2.addFirst(element2);
			}
		return rc;
	}


	/**
	 * With duplicates, the index of the newest match is returned.
	 */
	public int indexOf(String element)
	{
			/**
			* Find the index of a given element in the queue.
			* @param  element  String that is compared to all elements in the queue
			* @return  returns the index of the element in the queue or
			*          returns -1 if the element is not in the queue
			*
			*/
		return storageArea.indexOf(element);
	}

	public String returnElement2(int index)
	{
			/**
			* Return the element2 at a given index.
			* @param  index  index of the object
			* @return  returns the second part of the element at the given index
			*
			*/
		return new String(storageArea2.get(index));
	}


	/**
	 * An out-of-range index throws from the first list before the second is changed.
	 */
	public void remove(int index)
	{
			/**
			* Remove the element and element2 at a given index from the queue.
			* @param  index  index of the element and element2 to be removed from the queue
			*
			*/
		storageArea.remove(index);
		storageArea2.remove(index);
	}


}
