/*
 * Describes where output goes: an OutputType plus a target string, along with a UDP broadcast
 * switch that defaults to on. The no-argument constructor and the setters allow a partly filled
 * object, so isComplete is the check to use before relying on it. The two-argument constructor
 * enforces the same rule up front.
 */
package nl.zendefen.core.io.ioal;

import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;

public class OutputOptions extends SerializableBase {
    private OutputType type;
    private String target;
    private Boolean udp_broadcast_enable = true;

    public OutputOptions() { }

    public OutputOptions(OutputType _type, String _target) {
        this.type = Objects.requireNonNull(_type);

        // Every current OutputType needs a target, so a null target always throws here.
        if (_type.needsTarget())
            Objects.requireNonNull(_target);

        this.target = _target;
    }

    public boolean getEnableUdpBroadcasts() {
        return udp_broadcast_enable;
    }

    public void setEnableUdpBroadcasts(boolean enableUdpBroadcasts) {
        this.udp_broadcast_enable = enableUdpBroadcasts;
    }

    /**
     * Returns false when the type is missing, or when the type needs a target and that target is
     * null or empty. An empty target passes the constructor but fails here.
     */
    public boolean isComplete() {
        if(this.type == null)
            return false;

        if(this.type.needsTarget())
            if(this.target == null || this.target.isEmpty())
                return false;

        return true;
    }

    public enum OutputType {
        FilePath {
            @Override
            public boolean needsTarget() {
                return true;
            }
        },

        FileDescriptor {
            @Override
            public boolean needsTarget() {
                return true;
            }
        },

        TcpListen {
            @Override
            public boolean needsTarget() {
                return true;
            }
        },

        TcpConnect {
            @Override
            public boolean needsTarget() {
                return true;
            }
        },

        Udp {
            @Override
            public boolean needsTarget() {
                return true;
            }
        };

        public abstract boolean needsTarget();

        /**
         * Only the three socket types count as network endpoints; FilePath and FileDescriptor
         * return false.
         */
        public boolean isNetworkEndpoint() {
            switch (this) {
                case Udp:
                case TcpConnect:
                case TcpListen:
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public String toString() {
        // Example: FilePath with target "out.bin" gives "FilePath output: out.bin", and no type
        // with no target gives "Unknown output: ".
        String s = ((this.type != null) ? this.type.toString() : "Unknown")+" output: ";
        if(this.target != null)
            s += this.target;
        return s;
    }

    public String getTarget() {
        return this.target;
    }

    public OutputType getType() {
        return this.type;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setType(OutputType type) {
        this.type = type;
    }
}
