/*
 * Serializable record of a scene: its name plus arrays of NodeDto and CollectionDto, each with its
 * own count field, all set and read through plain accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class Scene implements Serializable {
	private String sceneName;
	/**
	 * Neither count is derived from its array, so after setting an array the caller must also set
	 * the matching count to its length.
	 */
	private int nodeCount;
	private int collectionCount;
	private NodeDto[] nodeDtos;
	private CollectionDto[] collectionDtos;

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public int getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public NodeDto[] getNodeDtos() {
		return nodeDtos;
	}

	public void setNodeDtos(NodeDto[] nodeDtos) {
		this.nodeDtos = nodeDtos;
	}

	public CollectionDto[] getCollectionDtos() {
		return collectionDtos;
	}

	public void setCollectionDtos(CollectionDto[] collectionDtos) {
		this.collectionDtos = collectionDtos;
	}

}
