/*
 * Value type for one graph relationship between two entities, with a direction. It is usable as a
 * set element, as in the relationship sets passed to the operator factories.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.Relationship;

import java.util.Objects;

public class GraphRelationship {
    private String fromEntity;
    private String relationship;
    private String toEntity;
    /**
     * Kept for callers but left out of equals and hashCode.
     */
    private Relationship.Direction direction;


    public GraphRelationship(String fromEntity, String relationship, String toEntity, Relationship.Direction direction) {
        this.fromEntity = fromEntity;
        this.relationship = relationship;
        this.toEntity = toEntity;
        this.direction = direction;
    }

    public String getFromEntity() {
        return fromEntity;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getToEntity() {
        return toEntity;
    }

    public Relationship.Direction getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GraphRelationship that = (GraphRelationship) o;
        // Equality compares only the two entity names and the relationship name. Two instances
        // that differ only in direction are therefore duplicates, and a hash set keeps the first
        // one added.
        return Objects.equals(fromEntity, that.fromEntity) &&
                Objects.equals(relationship, that.relationship) &&
                Objects.equals(toEntity, that.toEntity);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal instances in the same
        // bucket.
        return Objects.hash(fromEntity, relationship, toEntity);
    }

    @Override
    public String toString() {
        // The text leaves out the direction.
        return new StringBuilder()
                .append("GraphRelationship{")
                .append("fromEntity='").append(fromEntity).append('\'')
                .append(", relationship='").append(relationship).append('\'')
                .append(", toEntity='").append(toEntity).append('\'')
                .append('}').toString();
    }
}
