// Stand-in of the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** Shares the handler list of EntityTargetEvent, as on the real server. */
public class EntityTargetLivingEntityEvent extends EntityTargetEvent
{
    private LivingEntity target;

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target)
    {
        super(entity, target);
        this.target = target;
    }

    @Override
    public LivingEntity getTarget()
    {
        return target;
    }

    public void setTarget(LivingEntity target)
    {
        this.target = target;
    }
}
