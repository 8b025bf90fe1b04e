/*
 * Stores a user as a map of named properties, with helpers for objectId, password and email that
 * read values back through String.valueOf. Equality compares the property maps. Hashing sums the
 * hashes of the property values and recurses into nested profiles, with a marker on each object
 * that stops a cycle from recursing forever. Two string forms list the entries in map order.
 */
package com.prilelor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserProfile implements Serializable {
    final private Map<String, Object> properties;
    private Object marker;

    public UserProfile() {
        this.properties = new HashMap<String, Object>();
    }

    /**
     * While this profile is being hashed its marker is non-null, so reaching it again through a
     * nested reference returns 0 instead of looping; for A holding B holding A, only the other
     * values of A and B are summed.
     */
    private int computeHash( Set<Object> refs ) {
        // a set marker means this object is already being hashed further up a reference cycle
        if( marker != null )
            return 0;

        marker = new Object();

        if( refs.contains( marker ) )
            return 0;

        refs.add( marker );

        int result = 0;

        // A sum does not depend on order, so HashMap iteration order does not change the result;
        // int overflow wraps around.
        for( Object o : properties.values() ) {
            if( o == null )
                continue;

            if( o instanceof UserProfile )
                result += ((UserProfile) o).computeHash( refs );
            else
                result += o.hashCode();

        }

        // Clearing the marker lets the next hashCode call recompute the hash from the start.
        marker = null;

        return result;
    }

    public Object getProperty(String name) {
        synchronized( this ) {
            return properties == null? null : properties.get(name);
        }
    }

    public Map<String, Object> getProperties() {
        // Returns a shallow copy: callers may change the returned map without affecting this
        // profile, but the values themselves are shared.
        return new HashMap<String, Object>(properties);
    }

    public void setProperty(String name, Object value) {
        synchronized( this ) {
            properties.put(name, value);
        }
    }

    public void setProperties(Map<String, Object> newProperties) {
        synchronized( this ) {
            properties.putAll(newProperties);
        }
    }

    public String getObjectId() {
        Object result = getProperty("objectId");
        // Any non-null value is turned into text; a numeric 42 becomes "42".
        return result == null ? null : String.valueOf(result);
    }

    public void setPassword( String value )
    {
        setProperty( "password", value );
    }

    public String getPassword()
    {
        Object result = getProperty( "password" );
        return result == null ? null : String.valueOf( result );
    }

    public void setEmail( String value )
    {
        setProperty( "email", value );
    }

    public String getEmail()
    {
        Object result = getProperty( "email" );
        return result == null ? null : String.valueOf( result );
    }

    public void clearProperties() {
        synchronized( this ) {
            properties.clear();
        }
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;

        if( o == null || getClass() != o.getClass() )
            return false;

        UserProfile that = (UserProfile) o;

        // HashMap.equals compares the entries, and nested UserProfile values are compared through
        // this method again.
        if( !properties.equals( that.properties ) )
            return false;

        return true;
    }

    public String toFormattedString() {
        StringBuilder str = new StringBuilder( "{\n" );

        for( Map.Entry<String, Object> entry : properties.entrySet() ) {
            str.append( entry.getKey() );
            str.append( ":" );
            str.append( entry.getValue() );
            str.append( ",\n" );
        }

        // Removes the ",\n" after the last entry; a profile holding only a=1 renders as "{\na:1}".
        if( !properties.isEmpty() )
            str.delete( str.length() - 2, str.length() );
        str.append( "}" );

        return str.toString();
    }

    @Override
    public int hashCode() {
        return computeHash( new HashSet<Object>() );
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder( "NebulaUser{" );

        for( Map.Entry<String, Object> entry : properties.entrySet() ) {
            str.append( entry.getKey() );
            str.append( "=" );
            str.append( entry.getValue() );
            str.append( ", " );
        }

        // Removes the ", " after the last entry in the same way; an empty profile prints only the
        // prefix and the closing brace.
        if( !properties.isEmpty() )
            str.delete( str.length() - 2, str.length() );
        str.append( "}" );

        return str.toString();
    }
}
