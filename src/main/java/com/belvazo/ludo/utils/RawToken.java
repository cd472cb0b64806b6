/*
 * Flat copy of a token as its colour, node number and id.
 */
package com.belvazo.ludo.utils;

import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.model.Token;

public class RawToken {
    public Node.NodeColor color;
    public int nodeNo;
    public String id;

    public RawToken() {
    }

    /**
     * This form sets no id.
     */
    public RawToken(final Node.NodeColor color, final Node node) {
        this.color = color;
        // A token with no node is stored as node 0.
        this.nodeNo = node == null ? 0 : node.getNodeNo();
    }

    public RawToken(final Token token) {
        this.color = token.getNodeColor();
        final Node node = token.getCurrentNode();
        this.nodeNo = node == null ? 0 : node.getNodeNo();
        this.id = token.id;
    }

    @Override
    public String toString() {
        return id+ " : " +nodeNo;
    }
}
