package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the drive music screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DriveMusicKt` {
    /**
     * Every field is built once, in declaration order, when this object is first used, so each
     * referenced INSTANCE must be usable by then. The first argument is the key that identifies
     * the lambda's group to the Compose runtime, and the keys here are kept distinct. Field names
     * drop the key's sign: lambda_828584697 holds key -828584697, while lambda_923188717 holds key
     * 923188717. The false flag leaves the instance untracked, since no field here replaces its
     * block after creation.
     */
    private val lambda_828584697: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-828584697, false, `ComposableSingletons$DriveMusicKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Type arguments are erased, so this cast cannot check the scope or parameter types. A
     * mismatch with the block would surface only when the lambda is invoked. Three-argument forms
     * take the layout scope as receiver, then the Composer and the change flags. They must be
     * passed where content of that scope is expected.
     */
    private val lambda_1977527505: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1977527505, false, `ComposableSingletons$DriveMusicKt$8`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    private val lambda_718657833: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-718657833, false, `ComposableSingletons$DriveMusicKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_947447784: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-947447784, false, `ComposableSingletons$DriveMusicKt$16`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_271812335: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-271812335, false, `ComposableSingletons$DriveMusicKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1213135314: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1213135314, false, `ComposableSingletons$DriveMusicKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1641179495: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1641179495, false, `ComposableSingletons$DriveMusicKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Keys of both signs occur here. The sign is part of the key and must stay as written.
     */
    private val lambda_923188717: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(923188717, false, `ComposableSingletons$DriveMusicKt$lambda$923188717$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_844095015: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(844095015, false, `ComposableSingletons$DriveMusicKt$lambda$844095015$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_1457438882: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1457438882, false, `ComposableSingletons$DriveMusicKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_2024129154: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2024129154, false, `ComposableSingletons$DriveMusicKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_110861135: Function2<Composer, Int, Unit> =
        composableLambdaInstance(110861135, false, `ComposableSingletons$DriveMusicKt$lambda$110861135$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This is the only lambda here with a LazyItemScope receiver, for use as the content of a
     * lazy-list item.
     */
    private val lambda_1465494612: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1465494612, false, `ComposableSingletons$DriveMusicKt$lambda$1465494612$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    private val lambda_1136288298: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1136288298, false, `ComposableSingletons$DriveMusicKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1581405951: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1581405951, false, `ComposableSingletons$DriveMusicKt$lambda$1581405951$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_289336542: Function2<Composer, Int, Unit> =
        composableLambdaInstance(289336542, false, `ComposableSingletons$DriveMusicKt$lambda$289336542$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1860944663: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1860944663, false, `ComposableSingletons$DriveMusicKt$7`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1564097549: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1564097549, false, `ComposableSingletons$DriveMusicKt$lambda$1564097549$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_995986244: Function2<Composer, Int, Unit> =
        composableLambdaInstance(995986244, false, `ComposableSingletons$DriveMusicKt$lambda$995986244$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1364058043: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1364058043, false, `ComposableSingletons$DriveMusicKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1514630123: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1514630123, false, `ComposableSingletons$DriveMusicKt$lambda$1514630123$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1511382798: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1511382798, false, `ComposableSingletons$DriveMusicKt$lambda$1511382798$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_896969030: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(896969030, false, `ComposableSingletons$DriveMusicKt$lambda$896969030$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_462463432: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(462463432, false, `ComposableSingletons$DriveMusicKt$lambda$462463432$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_47324045: Function2<Composer, Int, Unit> =
        composableLambdaInstance(47324045, false, `ComposableSingletons$DriveMusicKt$lambda$47324045$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1977554894: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1977554894, false, `ComposableSingletons$DriveMusicKt$lambda$1977554894$1`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_56232603: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-56232603, false, `ComposableSingletons$DriveMusicKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_905877588: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-905877588, false, `ComposableSingletons$DriveMusicKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_930979039: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-930979039, false, `ComposableSingletons$DriveMusicKt$15`.INSTANCE) as Function2<Composer, Int, Unit>
    private val lambda_1653000150: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1653000150, false, `ComposableSingletons$DriveMusicKt$lambda$1653000150$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_284539540: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(284539540, false, `ComposableSingletons$DriveMusicKt$lambda$284539540$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    private val lambda_1169892113: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1169892113, false, `ComposableSingletons$DriveMusicKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Each getter returns its stored field, so repeated calls yield the same instance. Callers
     * therefore hand the runtime an identical argument on every recomposition. The getter name
     * carries the key's sign, with an underscore after the first dollar marking a negative key.
     * This getter returns the lambda with key -1136288298, and getLambda$110861135 returns the one
     * with key 110861135.
     */
    fun `getLambda$_1136288298$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1136288298

    fun `getLambda$_1169892113$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1169892113

    fun `getLambda$_1213135314$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1213135314

    fun `getLambda$_1364058043$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1364058043

    fun `getLambda$_1457438882$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_1457438882

    fun `getLambda$_1641179495$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1641179495

    fun `getLambda$_1860944663$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1860944663

    fun `getLambda$_1977527505$app_directRelease`(): Function3<ColumnScope, Composer, Int, Unit> = lambda_1977527505

    fun `getLambda$_2024129154$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_2024129154

    fun `getLambda$_271812335$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_271812335

    fun `getLambda$_56232603$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_56232603

    fun `getLambda$_718657833$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_718657833

    fun `getLambda$_828584697$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_828584697

    fun `getLambda$_905877588$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_905877588

    fun `getLambda$_930979039$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_930979039

    fun `getLambda$_947447784$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_947447784

    /**
     * From here on the keys are positive, matching getter names without the underscore.
     */
    fun `getLambda$110861135$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_110861135

    /**
     * Typed for LazyItemScope, unlike the other three-argument getters, which take RowScope or
     * ColumnScope.
     */
    fun `getLambda$1465494612$app_directRelease`(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_1465494612

    fun `getLambda$1511382798$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_1511382798

    fun `getLambda$1514630123$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1514630123

    fun `getLambda$1564097549$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1564097549

    fun `getLambda$1581405951$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1581405951

    fun `getLambda$1653000150$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_1653000150

    fun `getLambda$1977554894$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_1977554894

    fun `getLambda$284539540$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_284539540

    fun `getLambda$289336542$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_289336542

    fun `getLambda$462463432$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_462463432

    fun `getLambda$47324045$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_47324045

    fun `getLambda$844095015$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_844095015

    fun `getLambda$896969030$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_896969030

    fun `getLambda$923188717$app_directRelease`(): Function3<RowScope, Composer, Int, Unit> = lambda_923188717

    fun `getLambda$995986244$app_directRelease`(): Function2<Composer, Int, Unit> = lambda_995986244
}
