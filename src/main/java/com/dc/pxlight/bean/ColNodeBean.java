/*
 * Serializable pair of one NodeDto and one CollectionDto, set and read through plain accessors;
 * both fields stay null until a caller sets them.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class ColNodeBean implements Serializable {
    private NodeDto nodeDto;
    private CollectionDto collectionDto;

    public NodeDto getNodeDto() {
        return nodeDto;
    }

    public void setNodeDto(NodeDto nodeDto) {
        this.nodeDto = nodeDto;
    }

    public CollectionDto getCollectionDto() {
        return collectionDto;
    }

    public void setCollectionDto(CollectionDto collectionDto) {
        this.collectionDto = collectionDto;
    }
}
