/*
 * Maps the integer order-status codes to named states, each with a fixed display description.
 * fromCode scans all values in declaration order and returns the first whose code matches. Any
 * unmatched code, such as 13 or 99, falls back to NO_ORDER, the same result as -1.
 */
package com.priravex.passengerapp.model;

public enum OrderStatus {
    NO_ORDER(-1, "No order placed"),
    NEW(0, "New"),
    ASSIGNED(1, "Assigned"),
    ACCEPTED(2, "Driver accepted"),
    REJECTED(3, "Driver rejected"),
    EXPIRED(4, "Job expired"),
    CANCELLED(5, "Passenger cancelled the order"),
    STARTED(6, "Driver on way"),
    PICKUP(7, "Driver arrived for pickup"),
    NO_SHOW(8, "Passenger no show"),
    ONBOARD(9, "Passenger onboard"),
    ARRIVED(10, "Passenger arrived destination"),
    DRIVER_CANCEL(11, "Driver cancelled the job"),
    ORDER_STUCK(12, "Order stuck, forced to stop"),
    REMATCHING_DRIVER(14, "Driver changes of heart, re-matching driver");

    private final int code;
    private final String desc;

    /**
     * Codes are not contiguous: 13 has no constant, so it resolves to NO_ORDER through fromCode.
     */
    private OrderStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static OrderStatus fromCode(int inCode) {
        for (OrderStatus status : OrderStatus.values()) {
            if (status.code == inCode) {
                return status;
            }
        }
        return NO_ORDER;
    }
}
