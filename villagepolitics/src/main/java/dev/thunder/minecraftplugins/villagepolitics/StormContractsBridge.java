/*
 * Posts village-funded civic work contracts to the StormContracts service, with every type and
 * method reached by reflection instead of compile-time references. bind resolves the ReviewMode
 * and ContractObjectiveType enums, the ContractObjective constructor and the postSystemContract
 * method. postCivicContract then uses those handles to build one objective and post one contract.
 * Three parallel switches turn each MayorBudgetAction into an objective type, target and amount.
 * Failures while posting are logged and reported as an empty result rather than thrown.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class StormContractsBridge extends OptionalServiceBridge {
    private Method postSystemContract;
    private Class<?> reviewModeClass;
    private Class<?> objectiveTypeClass;
    private Constructor<?> objectiveConstructor;

    StormContractsBridge(Logger logger) {
        super("StormContracts", "dev.thunder.minecraftplugins.stormcontracts.StormContractsApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        reviewModeClass = Class.forName("dev.thunder.minecraftplugins.stormcontracts.ReviewMode");
        objectiveTypeClass = Class.forName("dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType");
        Class<?> objectiveClass = Class.forName("dev.thunder.minecraftplugins.stormcontracts.ContractObjective");
        // The parameter list (String, objective type, String, double) must match
        // ContractObjective's public constructor exactly, or getConstructor throws
        // NoSuchMethodException and bind fails.
        objectiveConstructor = objectiveClass.getConstructor(String.class, objectiveTypeClass, String.class, double.class);
        // Eight parameters in this order; postCivicContract passes its arguments in exactly this
        // order, so the two must change together.
        postSystemContract = serviceClass.getMethod(
                "postSystemContract",
                UUID.class,
                String.class,
                String.class,
                String.class,
                reviewModeClass,
                long.class,
                List.class,
                long.class
        );
    }

    Optional<String> postCivicContract(UUID mayorId, String mayorName, PoliticsVillageState village, MayorBudgetAction action, long rewardMoneyMinor, long expiresAtMillis) {
        // Returns empty without any reflective call when the service is unavailable, no mayor id
        // is given, or bind did not set the handles.
        if (!available() || mayorId == null || postSystemContract == null || objectiveConstructor == null) {
            return Optional.empty();
        }
        try {
            // enumConstant throws IllegalArgumentException for an unknown name. Because this is
            // inside the try, that exception, like a null village, ends as a logged warning and an
            // empty result.
            Object reviewMode = enumConstant(reviewModeClass, "AUTO");
            Object objectiveType = enumConstant(objectiveTypeClass, objectiveType(action));
            // Example: IMPROVE_SECURITY builds the objective ("village-civic-work", KILL_ENTITY,
            // "pillager", 3.0).
            Object objective = objectiveConstructor.newInstance(
                    "village-civic-work",
                    objectiveType,
                    objectiveTarget(action),
                    objectiveAmount(action)
            );
            Object created = postSystemContract.invoke(
                    provider().orElseThrow(),
                    mayorId,
                    mayorName,
                    "Civic work for " + village.name(),
                    "Village-funded civic work requested by the mayor of " + village.name() + ".",
                    reviewMode,
                    rewardMoneyMinor,
                    List.of(objective),
                    expiresAtMillis
            );
            // Only an Optional holding a String yields an id. An empty Optional or any other
            // return type falls through to the empty result without a warning.
            if (created instanceof Optional<?> optional && optional.orElse(null) instanceof String contractId) {
                return Optional.of(contractId);
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " civic contract post failed.", exception);
        }
        return Optional.empty();
    }

    /**
     * Matches a constant by its exact name(). It throws rather than returning null, so the
     * caller's catch reports the missing constant.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        if (!enumClass.isEnum()) {
            throw new IllegalArgumentException(enumClass.getName() + " is not an enum.");
        }
        for (Object constant : enumClass.getEnumConstants()) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown enum constant " + enumClass.getName() + "." + name);
    }

    /**
     * These switch expressions have no default, so a new MayorBudgetAction constant fails
     * compilation until all three switches map it. The type, target and amount for one action
     * together describe a single objective.
     */
    private static String objectiveType(MayorBudgetAction action) {
        return switch (action) {
            case REDUCE_UNREST, REDUCE_WARINESS -> "DELIVER_ITEM";
            case IMPROVE_WEALTH, BOOST_INFLUENCE, SPONSOR_EVENT, SPONSOR_CONTRACT -> "COLLECT_ITEM";
            case IMPROVE_SECURITY -> "KILL_ENTITY";
        };
    }

    private static String objectiveTarget(MayorBudgetAction action) {
        return switch (action) {
            case REDUCE_UNREST, REDUCE_WARINESS -> "bread";
            case IMPROVE_WEALTH, BOOST_INFLUENCE, SPONSOR_EVENT, SPONSOR_CONTRACT -> "emerald";
            case IMPROVE_SECURITY -> "pillager";
        };
    }

    private static double objectiveAmount(MayorBudgetAction action) {
        return switch (action) {
            case REDUCE_UNREST, REDUCE_WARINESS -> 16.0D;
            case IMPROVE_WEALTH, BOOST_INFLUENCE, SPONSOR_EVENT, SPONSOR_CONTRACT -> 8.0D;
            case IMPROVE_SECURITY -> 3.0D;
        };
    }
}
