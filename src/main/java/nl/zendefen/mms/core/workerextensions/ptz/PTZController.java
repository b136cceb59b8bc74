/*
 * Keeps a registry of IPTZNode instances keyed by the token each node reports when it is
 * registered. Registering a token that is already present is refused and leaves the existing node
 * in place. Unregistering an absent token returns false. getNodes returns the wrapper itself,
 * typed as a read-only collection, so it reflects later registrations.
 */
package nl.zendefen.mms.core.workerextensions.ptz;

import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;

/**
 * A base class to manage a group of PTZNode instances
 */
public class PTZController {
    private MapWrapper<String, IPTZNode> nodes;


    public PTZController(){
        nodes = new MapWrapper<>();
    }


    public boolean hasNode(String token){ return nodes.containsKey(token); }

    /**
     * Registers a PTZ node under this collection, keyed by its token.
     * @param node the node to register
     * @return false if a node with the same token is already registered
     */
    public boolean registerNode(IPTZNode node){
        Objects.requireNonNull(node);
        // The token is read once here; the map key does not follow later token changes on the
        // node.
        String token = node.getToken();
        if(nodes.containsKey(token))
            return false;

        nodes.getMap().put(token, node);
        return true;
    }

    public boolean unregisterNode(String token){
        if(!nodes.containsKey(token))
            return false;

        nodes.getMap().remove(token);
        return true;
    }

    public IReadOnlyIndexedCollection<String, IPTZNode> getNodes(){ return nodes; }
}
