package com.galteria.communication.notifications.mappers.rule;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;

import com.galteria.communication.notifications.mappers.AssistantMapper;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.assistant.rule.RuleLoader;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.context.PersonalAssistantContextLoader;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This is an abstract class which constructs a list of active mappers based on rules and contexts. For example, if
 * there is a rule saying "All promotion notifications will be silent from 8am to 10pm", it would construct a mapper
 * to affect any new promotions notifications as they are streamed in. The constructed mappers are handed to the
 * subclass, which applies them to the notifications.
 */
public abstract class ActiveRuleMonitor {

    private ContentResolver contentResolver;
    private Context context;

    List<Rule> rules = null;

    PersonalAssistantContextLoader personalAssistantContextLoader;
    RuleLoader ruleLoader;

    public ActiveRuleMonitor(ContentResolver contentResolver, Context context) {

        this.contentResolver = contentResolver;
        this.context = context;

        personalAssistantContextLoader = new PersonalAssistantContextLoader(context);
        ruleLoader = new RuleLoader(context);

        // get a list of all rules
        rules = Rule.getAllRules(contentResolver);
    }

    /**
     * When the computed context is different, we should update the active mapping for the notifications based on the
     * updated context.
     */
    private Loader.OnLoadCompleteListener<List<PersonalAssistantContext>> contextChangeMonitor =
            new Loader.OnLoadCompleteListener<List<PersonalAssistantContext>>() {
                // Context changes are applied only when paired (status 5 or 7). Any other status
                // drops this update, and the next context load is the next chance to apply it.
                @Override
                public void onLoadComplete(Loader<List<PersonalAssistantContext>> loader,
                                           List<PersonalAssistantContext> receivedContexts) {
                    // Load complete listener of loader on PersonalAssistantContext that notifies which context changes
                    ALog.d("ActiveRuleMonitor: contextChange load complete");
                    // check the pairing status
                    PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                    int pairingStatus = pairingProgress.getPairingStatus();
                    if (pairingStatus == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE || pairingStatus == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                        updateActiveRuleMappersWithContexts(receivedContexts);
                    }
                }
            };

    private Loader.OnLoadCompleteListener<List<Rule>> ruleChangeMonitor = new Loader.OnLoadCompleteListener<List<Rule>>() {
        @Override
        public void onLoadComplete(Loader<List<Rule>> loader, List<Rule> receivedRules) {
            // Load complete listener of loader on Rule that notifies which rule changes
            ALog.d("ActiveRuleMonitor: rulesChange load complete");
            PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
            int pairingStatus = pairingProgress.getPairingStatus();
            // Rule changes are applied only at pairing status 7 (paired to an iPhone).
            if (pairingStatus == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                ALog.d("ActiveRuleMonitor: rule load completed and paired to iOS");
                updateActiveRuleMappersWithRules(receivedRules);
            }
        }
    };

    /**
     * Rules are re-read from the content resolver on each call. The rules field filled in the
     * constructor is not consulted.
     */
    public void updateActiveRuleMappersWithContexts(List<PersonalAssistantContext> receivedContexts) {
        // this method is called when watching changes to contexts
        List<Rule> rules = Rule.getAllRules(contentResolver);
        updateActiveRuleMappers(rules, receivedContexts);
    }

    /**
     * Contexts are re-read from the content resolver, so the received rules are paired with the
     * contexts currently stored.
     */
    public void updateActiveRuleMappersWithRules(List<Rule> receivedRules) {
        // this method is called when watching changes to rules
        List<PersonalAssistantContext> contexts = PersonalAssistantContext.allRecords(contentResolver);
        updateActiveRuleMappers(receivedRules, contexts);
    }

    /**
     * This is a method called when updating the active rule. We use the rule and context to update the rule mappers
     * and then the mappers will be fed to classes, e.g. notification stream.
     *
     * @param rules The list of updated rules
     * @param contexts The list of updated contexts
     */
    public void updateActiveRuleMappers(List<Rule> rules, List<PersonalAssistantContext> contexts) {

        // rules must not be null, since size() is called before any check. An empty list yields an
        // empty mapper list, which is still passed to activeMappersUpdate.
        ALog.d("ActiveRuleMonitor updateActiveRuleMappers called. Number of rules is: %d", rules.size());
        ArrayList<AssistantMapper> activeRuleMappers = new ArrayList<>(rules.size());

        // construct a list of mappers per rule and store all mappers into the activeRuleMappers array
        for (Rule receivedRule : rules) {
            // Branch order matters: an enabled, inactive rule takes this branch even if
            // isDeletedKey() is true, because the disabled/deleted branch is only reached
            // otherwise.
            if (receivedRule.isEnabled() && !receivedRule.isActive()) {
                // an enabled but inactive rule triggers matching all rules against the contexts; the mappers of
                // the matching rules are added and the loop ends
                List<Rule> activeRulesMatchingContexts = Rule.activeRulesMatchingContexts(rules, contexts);
                for (Rule rule : activeRulesMatchingContexts) {
                    AssistantMapper mapper = getMapperForRule(rule);
                    if (mapper != null) {
                        ALog.d("ActiveRuleMonitor Adding mapper for rule: %s %s", rule.getClass().getName(),
                                rule.toString());
                        activeRuleMappers.add(mapper);
                    } else {
                        ALog.e("ActiveRuleMonitor Mapper is null. This should never happen");
                    }
                }
                // Rules after this one are not visited in this pass. Mappers already added from
                // earlier enabled and active rules stay in the list next to the matched ones.
                break;
            } else if (!receivedRule.isEnabled() || receivedRule.isDeletedKey()) {
                // this else if section is designated for when any current active rule becomes disabled.
                // we need to disable the rule to the inactive since it was marked as active.
                if (receivedRule.isActive()) {
                    ALog.d("ActiveRuleMonitor: disabling active rule: %s %s",
                            receivedRule.getClass().getName(), receivedRule.toString());
                    // The inactive flag is saved, so later passes find this rule inactive and
                    // leave it alone.
                    receivedRule.setActive(false);
                    receivedRule.save(contentResolver);
                }

            } else {    // receivedRule is enabled and active
                AssistantMapper mapper = getMapperForRule(receivedRule);
                if (mapper != null) {
                    ALog.d("ActiveRuleMonitor Adding mapper for rule: %s", receivedRule.toString());
                    activeRuleMappers.add(mapper);
                } else {
                    ALog.e("ActiveRuleMonitor Mapper is null. This should never happen");
                }
            }
        }

        // Called at the end of every completed pass, even when no mapper was built, so the
        // subclass receives the whole current set each time.
        activeMappersUpdate(activeRuleMappers);
    }

    /**
     * Register/start listen to the changes in PersonalAssistantContext and Rule
     */
    public void register() {
        // Each listener is registered before its loader starts, so the first load result is
        // delivered. An Android Loader holds one listener, so calling register() twice without
        // unregister() throws.
        personalAssistantContextLoader.registerListener(1, contextChangeMonitor);
        personalAssistantContextLoader.startLoading();
        ruleLoader.registerListener(1, ruleChangeMonitor);
        ruleLoader.startLoading();
    }

    /**
     * Unregisters/unloads listeners to changes in PersonalAssistantContext and Rule
     */
    public void unregister() {
        // Loading stops before the listener is removed. Loader.unregisterListener throws when no
        // listener is registered, so this must follow register().
        personalAssistantContextLoader.stopLoading();
        personalAssistantContextLoader.unregisterListener(contextChangeMonitor);
        ruleLoader.stopLoading();
        ruleLoader.unregisterListener(ruleChangeMonitor);
    }

    /**
     * This is a method that should be overriden in the child class to make sure the mappers will be used elsewhere
     * such as the notification streamer.
     *
     * @param ruleMappers list of rule mappers used to change the notification stream
     */
    public abstract void activeMappersUpdate(ArrayList<AssistantMapper> ruleMappers);

    /**
     * Returns null for any rule whose typeName is not SilenceNotificationsRule.TYPE_NAME.
     * Objects.equals allows a null typeName.
     */
    private AssistantMapper getMapperForRule(Rule rule) {
        AssistantMapper mapper = null;
        String typeName = rule.typeName();
        if (Objects.equals(typeName, SilenceNotificationsRule.TYPE_NAME)) {
            mapper = RuleMapperFactory.mapperForRule(rule, context);
        }
        return mapper;
    }
}
