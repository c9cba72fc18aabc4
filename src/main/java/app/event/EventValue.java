/*
 * Immutable value holding an event's code, payload, priority and product data, with value-based
 * equality. The constructor throws NullPointerException for a null payload or priority, while code
 * and productData may be null. equals compares against any Event through its getters, and hashCode
 * combines the same four fields so equal events hash alike.
 */
package app.event;

final class EventValue extends Event {
    private final Integer code;
    private final Object payload;
    private final Priority priority;
    private final ProductData productData;

    EventValue(Integer code, Object payload, Priority priority, ProductData productData) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
                this.productData = productData;
            }
        }
    }

    @Override // app.event.Event
    public Integer getCode() {
        return this.code;
    }

    @Override // app.event.Event
    public Object getPayload() {
        return this.payload;
    }

    @Override // app.event.Event
    public Priority getPriority() {
        return this.priority;
    }

    @Override // app.event.Event
    public ProductData getProductData() {
        return this.productData;
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + ", productData=" + this.productData + "}";
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof Event) {
            Event other = (Event) object;
            // Code and productData are compared null-safely; payload and priority use equals
            // directly because the constructor guarantees they are non-null.
            if ((this.code == null ? other.getCode() == null : this.code.equals(other.getCode())) && this.payload.equals(other.getPayload()) && this.priority.equals(other.getPriority())) {
                if (this.productData == null) {
                    if (other.getProductData() == null) {
                        return true;
                    }
                } else if (this.productData.equals(other.getProductData())) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        // Each field's hash, 0 for a null code or productData, is folded in by XOR with a multiply
        // by 1000003 between fields; with a null code the start is 0 ^ 1000003.
        int hashCode = ((((((this.code == null ? 0 : this.code.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode()) * 1000003;
        return hashCode ^ (this.productData != null ? this.productData.hashCode() : 0);
    }
}
