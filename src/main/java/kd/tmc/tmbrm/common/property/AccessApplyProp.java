package kd.tmc.tmbrm.common.property;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 准入申请单字段
 */
public class AccessApplyProp {
    public static final String CONTACT_PHONE = "contactphone";
    public static final String EMAIL = "email";

    /**
     * The access apply bill's checked text fields, each with the pattern its whole value must
     * match and a supplier of its localized tip.
     */
    public static final Map<String, Tuple<Pattern, Supplier<String>>> TEXT_FIELD_VALIDATOR = new HashMap<>(4);

    static {
        TEXT_FIELD_VALIDATOR.put(CONTACT_PHONE, new Tuple<>(Pattern.compile("\\+?[0-9][0-9 -]{4,19}"),
                () -> ResManager.loadKDString("Please enter a valid contact phone.", "AccessApplyProp_0", "tmc-tmbrm-common")));
        TEXT_FIELD_VALIDATOR.put(EMAIL, new Tuple<>(Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
                () -> ResManager.loadKDString("Please enter a valid e-mail address.", "AccessApplyProp_1", "tmc-tmbrm-common")));
    }
}
