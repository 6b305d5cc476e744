/*
 * Hangul composing automata behind TSKoreanAutomata.
 *
 * The composition is kept as a list of jamo tokens (Hangul compatibility jamo, the chunjiin dots
 * U+318D and U+2025, or any other char taken literally). Every change re-renders the list into
 * syllables; syllables that no later key can change are dropped from the list (they stay in the
 * editor as final text).
 */
#ifndef KORAUTOMATA_H
#define KORAUTOMATA_H

#define KOR_LAYOUT_QWERTY	0
#define KOR_LAYOUT_17		1
#define KOR_LAYOUT_DANMOEUM	2
#define KOR_LAYOUT_CHUNJIIN	3
#define KOR_LAYOUT_NARAGUL	4

#define KOR_MAX_SLOTS		64
#define KOR_MAX_MULTITAPS	32
#define KOR_MAX_CHARS		16
#define KOR_MAX_TOKENS		32

/* Android key codes the automata knows about */
#define KOR_KEYCODE_DEL		67

typedef unsigned short korchar;

typedef struct {
	int keyCode;
	korchar chars[KOR_MAX_CHARS];
	int count;
} KorMultitap;

typedef struct {
	int layout;
	int multitapSetting;
	int keys[KOR_MAX_SLOTS];	/* key code per layout slot, 0 = no key */
	int nkeys;
	KorMultitap multitaps[KOR_MAX_MULTITAPS];
	int nmultitaps;

	korchar tokens[KOR_MAX_TOKENS];	/* the composing jamo */
	int ntokens;
	int compLen;			/* chars of the composition now in the editor */

	/* repeated presses of one key that replace the last token */
	int cycleKey;			/* 0 = none */
	int cycleTimed;			/* ended by the multitap timer */
	int cycleIndex;
	korchar cycle[KOR_MAX_CHARS];
	int cycleLen;
} KorAutomata;

void kor_init(KorAutomata *a);
void kor_set_info(KorAutomata *a, int layout, const int *keys, int count, int multitap);
void kor_add_multitap(KorAutomata *a, int keyCode, const korchar *chars, int count);
void kor_timer_expired(KorAutomata *a);
int kor_multitap_running(const KorAutomata *a);
int kor_can_handle(const KorAutomata *a, int keyCode);

/*
 * Key press and direct jamo input. They write "text\ncount\n" to out: text is what goes in
 * place of the last count chars before the cursor (the old composition). They return the number
 * of chars written, or -1 when the key is not handled.
 */
int kor_handle_key(KorAutomata *a, int keyCode, int shift, korchar *out, int outSize);
int kor_add_char(KorAutomata *a, korchar ch, int shift, korchar *out, int outSize);

/* The char the key would give now, written to out (no newlines); -1 for keys not handled */
int kor_bubble(const KorAutomata *a, int keyCode, int shift, korchar *out, int outSize);

int kor_composition_length(const KorAutomata *a);
korchar kor_last_char(const KorAutomata *a);

#endif
