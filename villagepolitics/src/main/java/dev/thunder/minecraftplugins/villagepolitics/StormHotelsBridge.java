/*
 * Registers village hotels and rooms with the StormHotels service and queries their bookings, all
 * by reflection. bind resolves the HotelCuboid constructor, the BookingType enum, five service
 * methods, OperationResult's success and message accessors and RoomRecord's id accessor. Mutating
 * calls convert the local Cuboid record into a HotelCuboid and run through invokeResult, which
 * maps the service's result to a local BridgeResult. Room queries list the hotel's rooms and then
 * ask activeBooking about each one, treating an empty Optional as a free room. Errors inside
 * service calls are logged and reported as failure, zero or empty, while errors raised while
 * building arguments propagate to the caller.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class StormHotelsBridge extends OptionalServiceBridge {
    private Class<?> bookingTypeClass;
    private Constructor<?> cuboidConstructor;
    private Method upsertSystemHotel;
    private Method upsertSystemRoom;
    private Method rentRoom;
    private Method rooms;
    private Method activeBooking;
    private Method resultSuccess;
    private Method resultMessage;
    private Method roomId;

    StormHotelsBridge(Logger logger) {
        super("StormHotels", "dev.thunder.minecraftplugins.stormhotels.StormHotelsApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        Class<?> cuboidClass = Class.forName("dev.thunder.minecraftplugins.stormhotels.HotelCuboid");
        bookingTypeClass = Class.forName("dev.thunder.minecraftplugins.stormhotels.BookingType");
        Class<?> resultClass = Class.forName("dev.thunder.minecraftplugins.stormhotels.OperationResult");
        Class<?> roomClass = Class.forName("dev.thunder.minecraftplugins.stormhotels.RoomRecord");
        // Arguments are the world name followed by the min and max corners; cuboid() passes the
        // Cuboid record's components in this same order.
        cuboidConstructor = cuboidClass.getConstructor(String.class, int.class, int.class, int.class, int.class, int.class, int.class);
        upsertSystemHotel = serviceClass.getMethod("upsertSystemHotel", UUID.class, String.class, String.class, String.class, cuboidClass, String.class, UUID.class);
        upsertSystemRoom = serviceClass.getMethod("upsertSystemRoom", UUID.class, String.class, String.class, String.class, String.class, cuboidClass, long.class, long.class, long.class, long.class);
        rentRoom = serviceClass.getMethod("rentRoom", UUID.class, String.class, String.class, String.class, bookingTypeClass);
        rooms = serviceClass.getMethod("rooms", String.class);
        activeBooking = serviceClass.getMethod("activeBooking", String.class, String.class);
        resultSuccess = resultClass.getMethod("success");
        resultMessage = resultClass.getMethod("message");
        roomId = roomClass.getMethod("id");
    }

    /**
     * bounds is converted before invokeResult runs, so a HotelCuboid construction error reaches
     * the caller as IllegalStateException instead of a failure result. Null bounds are passed to
     * the service as null.
     */
    BridgeResult upsertSystemHotel(UUID ownerId, String ownerName, String hotelId, String displayName, Cuboid bounds, String bankId, UUID actorId) {
        return invokeResult(upsertSystemHotel, ownerId, ownerName, hotelId, displayName, cuboid(bounds), bankId, actorId);
    }

    /**
     * Uses the same bounds conversion as upsertSystemHotel. The four long arguments must stay in
     * the service's order: prepaid price, prepaid duration, lease price, lease interval.
     */
    BridgeResult upsertSystemRoom(UUID ownerId, String ownerName, String hotelId, String roomId, String displayName, Cuboid bounds, long prepaidPriceMinor, long prepaidDurationMillis, long leasePriceMinor, long leaseIntervalMillis) {
        return invokeResult(upsertSystemRoom, ownerId, ownerName, hotelId, roomId, displayName, cuboid(bounds), prepaidPriceMinor, prepaidDurationMillis, leasePriceMinor, leaseIntervalMillis);
    }

    BridgeResult rentRoom(UUID guestId, String guestName, String hotelId, String roomId, boolean lease) {
        // true selects LEASE and false selects PREPAID. An unbound bridge returns a failure
        // result before enumConstant runs.
        if (!available() || rentRoom == null) {
            return BridgeResult.failure(displayName() + " is unavailable.");
        }
        // enumConstant runs here, outside invokeResult's try, so an unknown or unloaded booking
        // type throws to the caller instead of returning a failure.
        return invokeResult(rentRoom, guestId, guestName, hotelId, roomId, enumConstant(lease ? "LEASE" : "PREPAID"));
    }

    /**
     * Counts every listed room, booked or not. A non-Collection return or any failure yields 0, so
     * 0 does not distinguish an empty hotel from an error.
     */
    int roomCount(String hotelId) {
        if (!available() || rooms == null) {
            return 0;
        }
        try {
            Object value = rooms.invoke(provider().orElseThrow(), hotelId);
            return value instanceof Collection<?> collection ? collection.size() : 0;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return 0;
        }
    }

    /**
     * Calls activeBooking once per room, passing String.valueOf of the room id. Only an empty
     * Optional counts as free, and any other return value counts as booked. Example: three rooms
     * with one active booking give 2. An exception on any room discards the partial count and
     * returns 0.
     */
    int availableRoomCount(String hotelId) {
        if (!available() || rooms == null || activeBooking == null || roomId == null) {
            return 0;
        }
        try {
            Object value = rooms.invoke(provider().orElseThrow(), hotelId);
            if (!(value instanceof Collection<?> collection)) {
                return 0;
            }
            int available = 0;
            for (Object room : collection) {
                Object id = roomId.invoke(room);
                Object booking = activeBooking.invoke(provider().orElseThrow(), hotelId, String.valueOf(id));
                if (booking instanceof Optional<?> optional && optional.isEmpty()) {
                    available++;
                }
            }
            return available;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return 0;
        }
    }

    /**
     * Returns the first free room in the collection's iteration order, using the same free-room
     * test as availableRoomCount. When no room is free, the service is unavailable or a call
     * fails, the result is empty.
     */
    Optional<String> firstAvailableRoomId(String hotelId) {
        if (!available() || rooms == null || activeBooking == null || roomId == null) {
            return Optional.empty();
        }
        try {
            Object value = rooms.invoke(provider().orElseThrow(), hotelId);
            if (!(value instanceof Collection<?> collection)) {
                return Optional.empty();
            }
            for (Object room : collection) {
                Object id = roomId.invoke(room);
                String roomValue = String.valueOf(id);
                Object booking = activeBooking.invoke(provider().orElseThrow(), hotelId, roomValue);
                if (booking instanceof Optional<?> optional && optional.isEmpty()) {
                    return Optional.of(roomValue);
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
        return Optional.empty();
    }

    private BridgeResult invokeResult(Method method, Object... arguments) {
        if (!available() || method == null) {
            return BridgeResult.failure(displayName() + " is unavailable.");
        }
        try {
            Object result = method.invoke(provider().orElseThrow(), arguments);
            // Success requires a non-null result whose success() returns Boolean.TRUE. The message
            // is "" for a null result and otherwise String.valueOf of message().
            boolean success = result != null && Boolean.TRUE.equals(resultSuccess.invoke(result));
            Object message = result == null ? "" : resultMessage.invoke(result);
            return new BridgeResult(success, String.valueOf(message));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return BridgeResult.failure(displayName() + " bridge call failed.");
        }
    }

    /**
     * Returns null when either the constructor handle or the input is null. Reflective
     * construction errors are rethrown as IllegalStateException, which invokeResult never sees
     * because arguments are built before it is called.
     */
    private Object cuboid(Cuboid cuboid) {
        if (cuboidConstructor == null || cuboid == null) {
            return null;
        }
        try {
            return cuboidConstructor.newInstance(cuboid.worldName(), cuboid.minX(), cuboid.minY(), cuboid.minZ(), cuboid.maxX(), cuboid.maxY(), cuboid.maxZ());
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not create hotel cuboid.", exception);
        }
    }

    /**
     * Matches a BookingType constant by exact name(). An unloaded or non-enum class throws
     * IllegalStateException, and an unknown name throws IllegalArgumentException.
     */
    private Object enumConstant(String name) {
        if (bookingTypeClass == null || !bookingTypeClass.isEnum()) {
            throw new IllegalStateException("StormHotels booking type is unavailable.");
        }
        for (Object constant : bookingTypeClass.getEnumConstants()) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown booking type " + name + ".");
    }

    /**
     * Local form of the bounds, so callers never handle HotelCuboid; cuboid() converts it field by
     * field.
     */
    record Cuboid(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    record BridgeResult(boolean success, String message) {
        static BridgeResult failure(String message) {
            return new BridgeResult(false, message);
        }
    }
}
