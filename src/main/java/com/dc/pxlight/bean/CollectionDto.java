/*
 * Serializable record of a collection: its number, name, node count and NodeDto array, set and
 * read through plain accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class CollectionDto implements Serializable {
	private int collectionNo;
	/**
	 * Stored apart from nodeDtos and never derived from it, so callers must keep it equal to the
	 * array length themselves.
	 */
	private int nodeCount;
	private String collectionName;
	private NodeDto[] nodeDtos;

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public NodeDto[] getNodeDtos() {
		return nodeDtos;
	}

	public void setNodeDtos(NodeDto[] nodeDtos) {
		this.nodeDtos = nodeDtos;
	}

	public int getCollectionNo() {
		return collectionNo;
	}

	public void setCollectionNo(int collectionNo) {
		this.collectionNo = collectionNo;
	}

}
