/*
 * Immutable value wrapping a nullable product id, equal to any ProductData with the same id, two
 * null ids included.
 */
package app.event;

final class ProductDataValue extends ProductData {
    private final Integer productId;

    ProductDataValue(Integer productId) {
        this.productId = productId;
    }

    @Override // app.event.ProductData
    public Integer getProductId() {
        return this.productId;
    }

    public String toString() {
        return "ProductData{productId=" + this.productId + "}";
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof ProductData) {
            ProductData other = (ProductData) object;
            Integer productId = other.getProductId();
            if (this.productId == null) {
                return productId == null;
            } else {
                return this.productId.equals(productId);
            }
        }
        return false;
    }

    public int hashCode() {
        // A null id hashes to 0 ^ 1000003, which is 1000003; otherwise the id's hash is XORed with
        // that constant, in line with equals.
        return (this.productId == null ? 0 : this.productId.hashCode()) ^ 1000003;
    }
}
