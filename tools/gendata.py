#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources (stdlib only).

Layouts: as the game reads them (Renderer, LevelData, BitStream, GameEngine). Run from anywhere:
    python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(name, data):
    if isinstance(data, str):
        data = data.encode("utf-8")
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def b8(v):
    return struct.pack(">%db" % len(v), *v)


def s16(v):
    return struct.pack(">%dh" % len(v), *v)


def s32(v):
    return struct.pack(">%di" % len(v), *v)


# ---------------------------------------------------------------- screens 302 / 303
# Row: next, back, softkeys, titleLine, titleAlign, picture, anchor, countdown, music,
# text k (id 441+k), scrollLine, visibleRows, layout, list, padX, padY, arrowX, arrowY.
INERT = ([-1, -1, 0, -1, 0, -1, 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 0], 0, 0)
BLUE = 0x102040
SCREENS = {
    0: ([4, -1, 0, -1, 0, 80, 15, 60, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0], 0xFFFFFF, 0x00080018),
    4: ([5, -1, 0, -1, 0, 103, 15, 60, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0], 0xFFFFFF, 0x22080018),
    5: ([20, -1, 1, 0, 11, -1, 0, 0, -1, 1, 0, 0, 0, 5, 4, 1, 0, 0], BLUE, 0x08E05000),
    6: ([17, 6, 1, -1, 0, -1, 0, 0, 0, 5, 0, 0, 14, 1, 4, 1, 0, 0], BLUE, 0x04644700),
    8: ([8, 6, 2, 0, 11, -1, 0, 0, 0, 6, 0, 0, 0, 11, 4, 1, 0, 0], BLUE, 0x88605000),
    9: ([6, 6, 2, 1, 11, -1, 0, 0, -1, 7, 0, 0, 0, 6, 4, 1, 0, 0], BLUE, 0x00605400),
    10: ([6, 6, 2, -1, 0, -1, 0, 0, -1, 10, 0, 0, 0, -1, 0, 0, 0, 0], BLUE, 0x00600700),
    11: ([-1, 6, 3, 0, 11, -1, 0, 0, -1, 12, 0, 0, 0, 8, 4, 1, 0, 0], BLUE, 0x00605000),
    12: ([6, 6, 2, 0, 11, -1, 0, 0, -1, 14, 1, 4, 0, -1, 4, 0, 2, 0], BLUE, 0x00609000),
    16: ([17, 6, 3, 4, 11, -1, 0, 0, -1, 12, 5, 0, 0, -1, 4, 0, 2, 0], BLUE, 0x00649000),
    17: ([23, -1, 0, 2, 15, -1, 0, 0, -1, 12, 0, 0, 0, -1, 0, 0, 0, 0], 0, 0x20220000),
    19: ([6, 6, 2, 3, 11, -1, 0, 0, -1, 15, 0, 0, 0, 7, 4, 1, 0, 0], BLUE, 0x88605000),
    20: ([6, 6, 3, -1, 0, -1, 0, 0, -1, 12, 0, 0, 0, 23, 4, 1, 0, 0], BLUE, 0x00605000),
    22: ([6, 6, 2, -1, 0, -1, 0, 0, -1, 10, 0, 0, 0, -1, 0, 0, 0, 0], BLUE, 0x00600700),
    24: ([23, 23, 3, -1, 0, -1, 0, 0, -1, 16, 0, 0, 0, 14, 4, 0, 0, 0], BLUE, 0x00E04000),
    25: ([24, 24, 2, -1, 0, -1, 0, 0, -1, 14, 1, 6, 0, -1, 4, 0, 2, 0], BLUE, 0x20608000),
    26: ([23, 23, 2, -1, 0, -1, 0, 0, -1, 14, 2, 6, 0, -1, 4, 0, 2, 0], BLUE, 0x20608000),
    27: ([27, 24, 2, -1, 0, -1, 0, 0, -1, 17, 0, 0, 0, 18, 4, 1, 0, 0], BLUE, 0x88604000),
    28: ([23, 24, 3, -1, 0, -1, 0, 0, -1, 16, 0, 0, 0, 9, 4, 0, 0, 0], BLUE, 0x00E04000),
    29: ([23, 24, 3, -1, 0, -1, 0, 0, -1, 16, 0, 0, 0, 10, 4, 0, 0, 0], BLUE, 0x00E04000),
}
# Item lists (from byte 558, 15 bytes each): rows of (label line, target screen).
LISTS = {
    1: [(0, 17), (3, 8), (4, 9), (5, 12), (6, 10), (7, 11)],
    2: [(1, 17), (0, 16), (3, 8), (4, 9), (5, 12), (6, 10), (7, 11)],
    3: [(0, 17), (2, -1), (3, 8), (4, 9), (5, 12), (6, 10), (7, 11)],
    4: [(1, 17), (2, -1), (0, 16), (3, 8), (4, 9), (6, 10), (7, 11)],
    5: [(1, 20), (2, 20), (3, 20), (4, 20), (5, 20)],
    6: [(0, 6)],
    7: [(0, 0)],
    8: [(1, -1)],
    9: [(6, 23)],
    10: [(6, 23)],
    11: [(3, 8), (4, 8)],
    14: [(0, 23), (1, 29), (2, 27), (3, 25), (4, 28)],
    18: [(2, 27)],
    23: [(3, 6)],
}
KEYSEQ = [8, 16, 8, 16]  # title: left, right, left, right -> screen 19


def screens():
    rows, words = [], []
    for s in range(31):
        row, colour, flags = SCREENS.get(s, INERT)
        rows += row
        words += [colour, flags - (1 << 32) if flags >= 1 << 31 else flags]
    for i in range(24):
        items = LISTS.get(i, [])
        rec = [len(items)] + [a for a, b in items] + [b for a, b in items]
        rows += rec + [0] * (15 - len(rec))
    put("302", b8(rows))
    put("303", s32(words + [len(KEYSEQ)] + KEYSEQ))


# ---------------------------------------------------------------- game tables
ROOMS = 73  # room indexes 0..72 (room id = 212 + index)


def tables():
    # 295 unitTable: kind, sprite, hp, cooldown, shape, turnPause, -, projectile, offX, offY
    put("295", b8([0, 2, 3, 0, 12, 0, 0, -1, 0, 0,     # 0 leader
                   0, 3, 2, 0, 12, 0, 0, -1, 0, 0,     # 1 companion
                   0, 4, 1, 0, 8, 0, 0, -1, 0, 0,      # 2 old man (NPC)
                   13, 5, 3, 0, 10, 8, 0, -1, 0, 0,    # 3 enemy
                   0, 4, 1, 0, 0, 0, 0, -1, 0, 0] +    # 4 goal (trait 0x10, invisible)
                  [0, 4, 1, 0, 0, 0, 0, -1, 0, 0] * 19 +  # 5..23 unused
                  [13, 5, 6, 0, 10, 8, 0, -1, 0, 0]))  # 24 boss (the goblin's sprite)
    # 296 descTable: animBlock, -, damage, traits, abilities
    put("296", s32([28, 0, 1, 0x8000, 0x140406,                # may hold weapons and keys
                    41, 0, 1, 0x8000, 0x40406,
                    54, 0, 0, 0, 0x600,
                    67, 0, 1, 0x200, 0x406,                   # watcher: chases once alerted
                    83, 0, 0, 0x18, 0] +
                   [83, 0, 0, 0x18, 0] * 19 +
                   [67, 0, 1, 0x80200, 0x406]))            # boss (0x80000): type 24 keeps it gone
    # 297 speedTable: 5 rows x 5 (halved on load): start step, top speed, friction, step past
    # the start step (must exceed the friction, else the speed stays at the start step), -;
    # then the row per unit type
    put("297", s32([256, 1024, 128, 192, 0] + [128, 512, 64, 96, 0] * 4 + [0, 0, 1, 1, 1] + [1] * 20))
    # 304 spriteTable: kind, sprite, worldBlock, powerBlock, shape, afterBlock (30 types)
    st = []
    for t in range(30):
        if t == 1:
            st += [11, 6, 81, 82, 8, -1]        # sword: pick up
        elif t == 25:
            st += [6, 7, 80, 0, 24, -1]         # barrier: lock
        elif t in (2, 3, 4):
            st += [11, 6, t + 4, 4, 8, -1]      # key handle, key bit, key: pick up
        elif t == 26:
            st += [6, 7, 96, 0, 24, 97]         # door: lock opened by the key
        elif t == 23:
            st += [11, 6, 27, 4, 8, -1]         # heart: the boss's reward, pick up
        elif t == 29:
            st += [0, 0, 0, 0, 0, -1]           # item-picking decoration (HUD sprite)
        else:
            st += [0, 6, 4, 4, 0, -1]
    put("304", b8(st))
    # 305 objectFlags: flags, traits, lockedMsg, keyItem, opener, openMsg
    of = []
    for t in range(30):
        if t == 0:
            of += [0, 0, -1, -1, 512, -1]
        elif t == 1:
            of += [0x80400, 0, -1, -1, 512, -1]
        elif t == 25:
            of += [0x10000, 0, 563, 128, 512, 564]
        elif t in (2, 3, 23):
            of += [0, 0, -1, -1, 512, -1]
        elif t == 4:
            of += [0x10200000, 0, -1, -1, 512, -1]          # a key (class 0x200000), used up
        elif t == 26:
            of += [0, 0, 567, 4, 512, 568]
        else:
            of += [0x80, 0, -1, -1, 512, -1]
    put("305", s32(of))
    # 306 iconTable: [0..3] transform per direction, then blocks of 4 directions
    blocks = [[0] * 4] + [[-1] * 4] * 3
    blocks += [[0, 1, 2, 3], [4, 5, 6, 7], [16, 17, 18, 19], [20, 21, 22, 23], [24, 25, 26, 27]]
    blocks += [[0, 1, 2, 3]] * 18 + [[28, 29, 30, 31]]                  # item icons 4..27 (27 heart)
    party = [0, 0, 4, 4, 16, 8, 0, 0, 12, 12, 0, 20, 24]                 # stance -> group
    for _ in range(2):                                                   # leader 28, companion 41
        blocks += [[g + d for d in range(4)] for g in party]
    npc = [0, 4, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, 0]                      # 54
    enemy = [0, 0, 4, 4, 0, 0, 0, 0, -1, 0, -1, 8, 12]                   # 67
    for groups in (npc, enemy):
        blocks += [[-1] * 4 if g < 0 else [g + d for d in range(4)] for g in groups]
    blocks += [[0] * 4, [8, 9, 10, 11], [12, 13, 14, 15]]               # 80 barrier, 81/82 sword
    blocks += [[-1] * 4] * 13                                           # 83 goal: no animation
    blocks += [[1] * 4, [2] * 4]                                        # 96/97 door shut / open
    put("306", s16([v for b in blocks for v in b]))
    put("307", s16([-1, -1, -1]))                                        # typeTable: map default
    # 298 levelTable: 82 records x 13
    # steps: 0 talk to the old man, 1 make the key (item 4), 2 open the door (message 568), 3 chest
    rec0 = [2, 561, 1, 0, 0, -1, 212, 212, 559, 0, 1, -1, 0]
    rec1 = [1, 4, 1, 0, 0, -1, 212, 212, 560, 0, 1, -1, 0]
    rec2 = [2, 568, 1, 0, 0, -1, 212, 212, 569, 0, 1, -1, 0]
    rec = [-1, -1, 0, 0, 0, -1, 212, 212, 570, 0, 1, -1, 0]
    put("298", s16(rec0 + rec1 + rec2 + rec * 79))
    # 299 transitionTable: 126 columns x 84 rows; column 0: NPC talk 561 -> 562 from step 1
    ct = [-1] * (126 * 84)
    ct[0], ct[126] = 2, 561
    ct[1], ct[127] = 1, 26                                               # column 1: the door is gone
    for step in range(1, 82):
        ct[(2 + step) * 126] = 562
        if step >= 3:
            ct[(2 + step) * 126 + 1] = -2
    put("299", s16(ct))
    # 300 spriteFiles: (animation file, sheet) per sprite index
    put("300", s16([20, -1, 21, -1, 22, -1, 23, -1, 24, -1, 25, -1, 27, -1, 28, -1]))
    # 292 Actor's (stance, box offset) per moveMode; GameEngine reads the second value as the
    # start of the active box in bounds (8 = attack box)
    stances = {0: 0, 4: 10, 9: 8, 11: 4, 13: 8}
    put("292", b8([v for m in range(15) for v in (stances.get(m, 5), 8)]))
    put("293", s32([0]))
    put("291", b8([4, 2, 3, -1]))                                         # key = handle + bit
    put("309", s32([0x4000, 0x1800, 0x4000, 0, 0x1800, 0x1800, 0, 0x1800] + [0] * 7))
    put("294", s16([-1, 4] + [-1] * 9))            # weaponTable row 0 = room 216: goal sprite 4
    af = [-1, 0] * ROOMS
    af[0], af[8], af[10] = 557, 558, 571                                 # rooms 212, 216, 217
    put("301", s16(af))
    put("308", b8([0, 1, 3, 2, 1, 2, 0, 3, 2, 3, 1, 0, 3, 0, 2, 1,
                   0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0,
                   0, -64, 0, -32, 64, 0, 32, 0, -128, -96, 0, 0, 96]))


def archive():
    # Bit stream, MSB first: the room count, the message, object and unit bit counts, then per
    # room the object and unit bit bases, then one one-time bit per message id - 441.
    # Unit bit 0 belongs to no unit: a defeated boss (Actor.takeHit, type 24) also sets the bit of
    # every free actor slot (kind 0, saveBit 0). Boss room 217: unit bit 4, object bit 5.
    room_count, message_bits, object_bits, unit_bits = 6, 136, 6, 5
    obj_base = [0, 4, 4, 4, 4, 5]
    unit_base = [1, 3, 3, 3, 3, 4]
    once = bytearray(message_bits // 8)
    for mid in (443, 445, 449, 565):
        n = mid - 441
        once[n >> 3] |= 0x80 >> (n & 7)
    put("72", struct.pack(">BBHH", room_count, message_bits, object_bits, unit_bits) + s16(obj_base) + s16(unit_base) + bytes(once))


# ---------------------------------------------------------------- texts (en, de, fr, es, it)
LANGS = 5


def L(*v):
    return v if len(v) == LANGS else v * LANGS


def pad(lines, idx, of):
    """Placeholder line idx: spaces as long as the longest of the lines `of` (per language)."""
    for lang in range(LANGS):
        lines[idx] = tuple(" " * max(len(lines[i][lang]) for i in of) if k == lang else x
                           for k, x in enumerate(lines[idx]))


def write_text(tid, lines):
    for lang in range(LANGS):
        put("%d_%d" % (tid, lang), "\n".join(line[lang] for line in lines))


LANG_NAMES = ["English", "Deutsch", "Français", "Español", "Italiano"]


def texts():
    write_text(441, [L("Tiny Quest")])
    write_text(442, [L("Language", "Sprache", "Langue", "Idioma", "Lingua")] +
               [L(n) for n in LANG_NAMES])
    write_text(446, [
        L("New game", "Neues Spiel", "Nouvelle partie", "Nueva partida", "Nuova partita"),
        L("Continue", "Weiter", "Continuer", "Continuar", "Continua"),
        L("More games", "Mehr Spiele", "Plus de jeux", "Más juegos", "Altri giochi"),
        L("Options", "Optionen", "Options", "Opciones", "Opzioni"),
        L("Records", "Rekorde", "Records", "Récords", "Record"),
        L("Help", "Hilfe", "Aide", "Ayuda", "Aiuto"),
        L("About", "Info", "À propos", "Acerca de", "Info"),
        L("Exit", "Beenden", "Quitter", "Salir", "Esci"),
    ] + [L("-")] * 5 + [L("Loading", "Lädt", "Chargement", "Cargando", "Caricamento")])
    opt = [
        L("Options", "Optionen", "Options", "Opciones", "Opzioni"),
        L("Sound: off", "Ton: aus", "Son : non", "Sonido: no", "Audio: no"),
        L("Sound: on", "Ton: an", "Son : oui", "Sonido: sí", "Audio: sì"),
        L(""), L(""),
    ] + [L(*["%s: %s" % (w, n) for w in ("Language", "Sprache", "Langue", "Idioma", "Lingua")])
         for n in LANG_NAMES]
    pad(opt, 3, (1, 2))
    pad(opt, 4, range(5, 10))
    write_text(447, opt)
    write_text(448, [L(" " * 10), L("Coins collected", "Münzen gesammelt", "Pièces ramassées",
                                    "Monedas reunidas", "Monete raccolte")])
    thanks = L("Thanks for playing!", "Danke fürs Spielen!", "Merci d'avoir joué !",
               "¡Gracias por jugar!", "Grazie per aver giocato!")
    write_text(451, [L(" " * 40), L("$"), L("A tiny adventure", "Ein kleines Abenteuer",
                                            "Une petite aventure", "Una pequeña aventura",
                                            "Una piccola avventura"), L("$"), thanks, L("$")])
    # The question stays last: screen 16's scrolling text runs to the end of the text.
    write_text(453, [
        L("Exit", "Beenden", "Quitter", "Salir", "Esci"),
        L("Yes, quit", "Ja, beenden", "Oui, quitter", "Sí, salir", "Sì, esci"),
        L("Loading", "Lädt", "Chargement", "Cargando", "Caricamento"),
        L("Sound? Left: yes, right: no", "Ton? Links: ja, rechts: nein",
          "Son ? Gauche : oui, droite : non", "¿Sonido? Izq.: sí, der.: no",
          "Audio? Sinistra: sì, destra: no"),
        L("New game", "Neues Spiel", "Nouvelle partie", "Nueva partida", "Nuova partita"),
        L("Start a new game? The saved game will be lost.",
          "Neues Spiel? Der Spielstand geht verloren.",
          "Nouvelle partie ? La sauvegarde sera perdue.",
          "¿Nueva partida? Se perderá la partida guardada.",
          "Nuova partita? Il salvataggio andrà perso."),
    ])
    write_text(455, [
        L("Help", "Hilfe", "Aide", "Ayuda", "Aiuto"),
        L("Find a sword, break the barrier and reach the north room.",
          "Finde ein Schwert, brich die Sperre und geh in den Nordraum.",
          "Trouve une épée, brise la barrière et va dans la salle nord.",
          "Busca una espada, rompe la barrera y llega a la sala norte.",
          "Trova una spada, rompi la barriera e vai nella sala nord."),
        L("Arrows: walk. Fire: act. Left key: quick menu. Right key: pause.",
          "Pfeile: gehen. Feuer: handeln. Linke Taste: Schnellmenü. Rechte Taste: Pause.",
          "Flèches : marcher. Feu : agir. Touche gauche : menu. Touche droite : pause.",
          "Flechas: andar. Fuego: actuar. Tecla izq.: menú. Tecla der.: pausa.",
          "Frecce: cammina. Fuoco: agisci. Tasto sinistro: menu. Tasto destro: pausa."),
        L("Star: these keys. 0: change the leader of the party.",
          "Stern: diese Tasten. 0: Anführer der Gruppe wechseln.",
          "Étoile : ces touches. 0 : changer de chef du groupe.",
          "Asterisco: estas teclas. 0: cambiar el líder del grupo.",
          "Asterisco: questi tasti. 0: cambia il capo del gruppo."),
    ])
    cheat = [L(""), L("Invincible: off", "Unverwundbar: aus", "Invincible : non",
                      "Invencible: no", "Invincibile: no"),
             L("Invincible: on", "Unverwundbar: an", "Invincible : oui",
               "Invencible: sí", "Invincibile: sì"),
             L("Cheats", "Cheats", "Astuces", "Trucos", "Trucchi")]
    pad(cheat, 0, (1, 2))
    write_text(456, cheat)
    write_text(457, [
        L("Resume", "Weiter", "Reprendre", "Seguir", "Riprendi"),
        L("Save and quit", "Sichern, beenden", "Sauver, quitter", "Guardar y salir",
          "Salva ed esci"),
        L("Options", "Optionen", "Options", "Opciones", "Opzioni"),
        L("Help", "Hilfe", "Aide", "Ayuda", "Aiuto"),
        L("Main menu", "Hauptmenü", "Menu principal", "Menú principal", "Menu principale"),
        L("Paused", "Pause", "Pause", "Pausa", "Pausa"),
        L("Yes", "Ja", "Oui", "Sí", "Sì"),
        L("No", "Nein", "Non", "No", "No"),
        L("Your progress is saved.", "Dein Fortschritt wird gesichert.",
          "Ta progression est sauvée.", "Tu progreso se guarda.", "I progressi sono salvati."),
    ])
    snd = [L("Sound: off", "Ton: aus", "Son : non", "Sonido: no", "Audio: no"),
           L("Sound: on", "Ton: an", "Son : oui", "Sonido: sí", "Audio: sì"), L("")]
    pad(snd, 2, (0, 1))
    write_text(458, snd)
    # 450 speaker names per unit type
    write_text(450, [L("Hero", "Held", "Héros", "Héroe", "Eroe"),
                     L("Friend", "Freund", "Ami", "Amigo", "Amico"),
                     L("Old man", "Alter Mann", "Vieil homme", "Anciano", "Vecchio"),
                     L("Goblin", "Kobold", "Gobelin", "Trasgo", "Goblin")])
    # 462 game texts: 1 loading, 2..5 sentence parts, 6+i item names, 30+a action prompts,
    # 45+moveMode labels under the player
    items = [L("Stone", "Stein", "Pierre", "Piedra", "Pietra"),
             L("Sword", "Schwert", "Épée", "Espada", "Spada"),
             L("Key handle", "Schlüsselgriff", "Anneau de clé", "Mango de llave", "Impugnatura"),
             L("Key bit", "Schlüsselbart", "Panneton", "Paletón", "Ingegno"),
             L("Key", "Schlüssel", "Clé", "Llave", "Chiave")] + [L("-")] * 18 + [
             L("Heart", "Herz", "Cœur", "Corazón", "Cuore")]
    acts = [L("Combine: ", "Kombinieren: ", "Combiner : ", "Combinar: ", "Combina: "),
            L("This is: ", "Das ist: ", "C'est : ", "Es: ", "È: "),
            L("Combine: ", "Kombinieren: ", "Combiner : ", "Combinar: ", "Combina: "),
            L("-"),
            L("Hold: ", "Halten: ", "Tenir : ", "Sostener: ", "Tieni: "),
            L("No room for: ", "Kein Platz für: ", "Pas de place : ", "Sin sitio: ",
              "Niente posto: "),
            L("You can't use that.", "Das geht nicht.", "Impossible.", "No puedes usarlo.",
              "Non puoi usarlo."),
            L("Drop: ", "Ablegen: ", "Poser : ", "Dejar: ", "Posa: ")] + [L("-")] * 3 + [
            L("Take control?", "Steuern?", "Contrôler ?", "¿Controlar?", "Controllare?"),
            L("Let go?", "Loslassen?", "Lâcher ?", "¿Soltar?", "Lasciare?"),
            L("A friend joins!", "Ein Freund kommt!", "Un ami arrive !", "¡Llega un amigo!",
              "Arriva un amico!"),
            L("Reward!", "Belohnung!", "Récompense !", "¡Premio!", "Premio!")]
    act, opn = L("Act", "Tun", "Agir", "Actuar", "Agisci"), L("Open", "Öffnen", "Ouvrir",
                                                             "Abrir", "Apri")
    labels = [L(""), act, act, act, act, act, opn, opn,
              L("Grab", "Greifen", "Saisir", "Agarrar", "Afferra"),
              L("Push", "Schieben", "Pousser", "Empujar", "Spingi"), opn,
              L("Take", "Nehmen", "Prendre", "Coger", "Prendi"), act,
              L("Attack", "Angriff", "Attaquer", "Atacar", "Attacca"),
              L("Control", "Steuern", "Contrôler", "Controlar", "Controlla")]
    labels[2] = L("Hold", "Halten", "Tenir", "Sostener", "Tieni")
    labels[3] = L("Put away", "Wegstecken", "Ranger", "Guardar", "Metti via")
    labels[4] = L("Whistle", "Pfeifen", "Siffler", "Silbar", "Fischia")
    write_text(462, [L("OK"), L("Loading", "Lädt", "Chargement", "Cargando", "Caricamento"),
                     L("?"), L(", "), L(""), L(" = ")] + items + acts + labels)
    # 464 item menu: 0..23 descriptions, 24 empty slot, 25 equipped mark, 26 header, 27 unknown
    write_text(464, [L("A round stone.", "Ein runder Stein.", "Une pierre ronde.",
                       "Una piedra redonda.", "Una pietra rotonda."),
                     L("A sharp sword. Fire: attack.", "Ein scharfes Schwert. Feuer: Angriff.",
                       "Une épée. Feu : attaquer.", "Una espada. Fuego: atacar.",
                       "Una spada. Fuoco: attacca."),
                     L("Half of a key.", "Halber Schlüssel.", "Une moitié de clé.",
                       "Media llave.", "Mezza chiave."),
                     L("The other half of a key.", "Die andere Hälfte.", "L'autre moitié.",
                       "La otra mitad.", "L'altra metà."),
                     L("It opens the door.", "Er öffnet die Tür.", "Elle ouvre la porte.",
                       "Abre la puerta.", "Apre la porta.")] + [L("-")] * 18 +
               [L("One more health pip.", "Ein Lebenspunkt mehr.", "Un point de vie de plus.",
                  "Un punto de vida más.", "Un punto vita in più.")] +
               [L("Empty", "Leer", "Vide", "Vacío", "Vuoto"), L("*"),
                L("Choose an item", "Wähle etwas", "Choisis un objet", "Elige un objeto",
                  "Scegli un oggetto"),
                L("Not found yet", "Noch nicht gefunden", "Pas encore trouvé",
                  "Aún no encontrado", "Non ancora trovato")])
    # Dialogs and messages: one page per line, "speaker|text" (18 leader, 19 narrator, 20 system)
    dialogs = {
        443: [L("20|Your items. Fire: hold or put away.", "20|Deine Sachen. Feuer: halten oder wegstecken.",
                "20|Tes objets. Feu : tenir ou ranger.", "20|Tus objetos. Fuego: sostener o guardar.",
                "20|I tuoi oggetti. Fuoco: tieni o metti via.")],
        444: [L("19|It won't move.", "19|Es bewegt sich nicht.", "19|Ça ne bouge pas.",
                "19|No se mueve.", "19|Non si muove.")],
        445: [L("20|Pick an item for the free slot.", "20|Wähle etwas für den freien Platz.",
                "20|Choisis un objet pour la place libre.", "20|Elige un objeto para el hueco libre.",
                "20|Scegli un oggetto per il posto libero.")],
        449: [L("19|The goblin is gone.", "19|Der Kobold ist weg.", "19|Le gobelin a disparu.",
                "19|El trasgo se ha ido.", "19|Il goblin è sparito.")],
        452: [L("19|You fainted. Try again!", "19|Du bist umgefallen. Nochmal!",
                "19|Tu t'es évanoui. Recommence !", "19|Te has desmayado. ¡Otra vez!",
                "19|Sei svenuto. Riprova!")],
        469: [L("20|No free slot.", "20|Kein freier Platz.", "20|Aucune place libre.",
                "20|No hay hueco libre.", "20|Nessun posto libero.")],
        470: [L("20|Put it in a slot?", "20|In einen Platz legen?", "20|Le mettre dans une place ?",
                "20|¿Ponerlo en un hueco?", "20|Metterlo in un posto?")],
        526: [L("19|You found the treasure. The end!", "19|Du hast den Schatz gefunden. Ende!",
                "19|Tu as trouvé le trésor. Fin !", "19|Has encontrado el tesoro. ¡Fin!",
                "19|Hai trovato il tesoro. Fine!")],
        557: [L("19|A quiet hall. A path leads north.", "19|Eine stille Halle. Ein Weg führt nach Norden.",
                "19|Une salle calme. Un chemin mène au nord.", "19|Una sala tranquila. Un camino va al norte.",
                "19|Una sala quieta. Un sentiero va a nord.")],
        558: [L("19|The treasure room.", "19|Die Schatzkammer.", "19|La salle du trésor.",
                "19|La sala del tesoro.", "19|La sala del tesoro.")],
        559: [L("19|Talk to the old man.", "19|Sprich mit dem alten Mann.", "19|Parle au vieil homme.",
                "19|Habla con el anciano.", "19|Parla con il vecchio.")],
        560: [L("19|Find the sword and the two key halves.", "19|Finde das Schwert und die Schlüsselhälften.",
                "19|Trouve l'épée et les moitiés de clé.", "19|Busca la espada y las mitades de la llave.",
                "19|Trova la spada e le metà della chiave.")],
        561: [L("2|Hello! A barrier blocks the way north.", "2|Hallo! Eine Sperre versperrt den Weg.",
                "2|Bonjour ! Une barrière bloque le nord.", "2|¡Hola! Una barrera corta el camino.",
                "2|Ciao! Una barriera blocca il nord."),
              L("2|A sword could break it.", "2|Ein Schwert könnte sie brechen.",
                "2|Une épée pourrait la briser.", "2|Una espada podría romperla.",
                "2|Una spada potrebbe romperla."),
              L("18|I will find one.", "18|Ich finde eins.", "18|J'en trouverai une.",
                "18|Encontraré una.", "18|Ne troverò una.")],
        562: [L("2|Good luck!", "2|Viel Glück!", "2|Bonne chance !", "2|¡Buena suerte!",
                "2|Buona fortuna!")],
        563: [L("19|A barrier. It needs a weapon.", "19|Eine Sperre. Du brauchst eine Waffe.",
                "19|Une barrière. Il faut une arme.", "19|Una barrera. Hace falta un arma.",
                "19|Una barriera. Serve un'arma.")],
        564: [L("19|The barrier breaks!", "19|Die Sperre bricht!", "19|La barrière se brise !",
                "19|¡La barrera se rompe!", "19|La barriera si rompe!")],
        565: [L("19|Welcome! Arrows: walk. Fire: act.", "19|Willkommen! Pfeile: gehen. Feuer: handeln.",
                "19|Bienvenue ! Flèches : marcher. Feu : agir.", "19|¡Bienvenido! Flechas: andar. Fuego: actuar.",
                "19|Benvenuto! Frecce: cammina. Fuoco: agisci.")],
        567: [L("19|The door is locked.", "19|Die Tür ist verschlossen.", "19|La porte est fermée.",
                "19|La puerta está cerrada.", "19|La porta è chiusa.")],
        568: [L("19|The key opens the door.", "19|Der Schlüssel öffnet die Tür.",
                "19|La clé ouvre la porte.", "19|La llave abre la puerta.", "19|La chiave apre la porta.")],
        569: [L("19|Open the door with the key.", "19|Öffne die Tür mit dem Schlüssel.",
                "19|Ouvre la porte avec la clé.", "19|Abre la puerta con la llave.",
                "19|Apri la porta con la chiave.")],
        570: [L("19|Open the chest!", "19|Öffne die Truhe!", "19|Ouvre le coffre !", "19|¡Abre el cofre!",
                "19|Apri il forziere!")],
        571: [L("19|A dark lair. Something growls.", "19|Eine dunkle Höhle. Etwas knurrt.",
                "19|Un antre sombre. Quelque chose gronde.", "19|Una guarida oscura. Algo gruñe.",
                "19|Una tana buia. Qualcosa ringhia.")],
        566: [L("19|A sign: the treasure is up here.", "19|Ein Schild: Der Schatz ist hier oben.",
                "19|Un panneau : le trésor est là-haut.", "19|Un cartel: el tesoro está arriba.",
                "19|Un cartello: il tesoro è lassù.")],
    }
    for mid, pages in dialogs.items():
        write_text(mid, pages)


# ---------------------------------------------------------------- animations
def frame(w, h, ox, oy, rgb, delay=8, flags=0, body=(0, 0, 0, 0), sense=(0, 0, 0, 0),
          attack=(0, 0, 0, 0), attach=(0, 0), boxh=16):
    return struct.pack(">BBBBbb12bbbBBBB", delay, flags, w, h, ox, oy, *(body + sense + attack),
                       attach[0], attach[1], rgb[0], rgb[1], rgb[2], boxh)


def anim_file(count, anims):
    """anims: {animation id: [frame bytes, ...]}; absent ids get offset 0."""
    head = 1 + 2 * count
    offsets, body = [0] * count, b""
    for a in sorted(anims):
        offsets[a] = head + len(body)
        body += bytes([len(anims[a])]) + b"".join(anims[a])
    return bytes([count]) + struct.pack(">%dH" % count, *offsets) + body


# Per direction (up, right, down, left): the box in front of the actor and the hand.
FRONT = [(-6, -24, 6, -6), (2, -12, 20, 0), (-6, -2, 6, 16), (-20, -12, -2, 0)]
HAND = [(4, -14), (6, -10), (-5, -10), (-6, -10)]
BODY = (-6, -8, 6, 0)


def person(rgb, light, full=True):
    """Animation groups of 4 directions: 0 idle, 4 walk/talk, then (full) 8 action, 12 attack,
    16 carry / pick up, 20 hurt, 24 defeated."""
    anims = {}
    for d in range(4):
        std = dict(body=BODY, sense=FRONT[d], attach=HAND[d])
        act = dict(std, attack=FRONT[d])
        anims[0 + d] = [frame(14, 22, -7, -22, rgb, 12, **std)]
        anims[4 + d] = [frame(14, 22, -7, -22, rgb, 5, **std), frame(14, 21, -7, -21, light, 5, **std)]
        if full:
            anims[8 + d] = [frame(14, 22, -7, -22, light, 3, **act), frame(14, 22, -7, -22, rgb, 3, 0x20, **act)]
            anims[12 + d] = [frame(16, 22, -8, -22, (255, 255, 255), 3, **act),
                             frame(16, 22, -8, -22, light, 3, 0x20, **act)]
            anims[16 + d] = [frame(14, 18, -7, -18, light, 3, **act), frame(14, 18, -7, -18, rgb, 3, 0x20, **act)]
            anims[20 + d] = [frame(14, 22, -7, -22, (255, 255, 255), 3, **std),
                             frame(14, 22, -7, -22, (255, 60, 60), 3, **std)]
            anims[24 + d] = [frame(22, 8, -11, -8, light, 8, **std), frame(22, 8, -11, -8, rgb, 8, **std)]
    return anims


def enemy():
    rgb, light = (200, 30, 30), (255, 90, 60)
    touch = (-7, -9, 7, 1)
    anims = {}
    for d in range(4):
        std = dict(body=BODY, sense=FRONT[d], attack=touch)
        anims[0 + d] = [frame(14, 18, -7, -18, rgb, 12, **std)]
        anims[4 + d] = [frame(14, 18, -7, -18, rgb, 5, **std), frame(14, 17, -7, -17, light, 5, **std)]
        anims[8 + d] = [frame(14, 18, -7, -18, (255, 255, 255), 3, body=BODY),
                        frame(14, 18, -7, -18, light, 3, body=BODY)]
        anims[12 + d] = [frame(18, 6, -9, -6, light, 8, body=BODY), frame(18, 6, -9, -6, rgb, 8, body=BODY)]
    return anims


def animations():
    grey, dark = (170, 170, 190), (40, 40, 70)
    # 20 HUD: animation 0, frames 0..8 quick menu (left items, right hint, up room), 9 base,
    # 10/11 health full/empty, 12/13 picking cursor, 14 equipped, 15 slot cursor, 16 slot bar,
    # 17 new, 18 + unit type party icon
    hud = []
    for ox, oy in ((-30, -6), (18, -6), (-6, -30)):
        hud += [frame(12, 12, ox, oy, (90, 90, 160)), frame(12, 12, ox, oy, (130, 130, 220)),
                frame(12, 12, ox, oy, (255, 220, 80))]
    hud += [frame(20, 60, -20, 0, dark), frame(8, 5, -14, 0, (230, 40, 40)),
            frame(8, 5, -14, 0, (90, 40, 40)), frame(11, 2, -5, 6, (255, 255, 255)),
            frame(11, 2, -5, 6, (120, 120, 120)), frame(3, 3, 3, -6, (80, 255, 80)),
            frame(13, 2, -6, 7, (255, 255, 255)), frame(1, 1, 0, 0, dark),
            frame(3, 3, 3, -6, (255, 255, 0)), frame(7, 7, -12, 2, (60, 110, 255)),
            frame(7, 7, -12, 2, (60, 200, 90)), frame(7, 7, -12, 2, (230, 200, 60)),
            frame(7, 7, -12, 2, (200, 30, 30))]
    put("20", anim_file(1, {0: hud}))
    # 21 effects: 0 hit flash, 17 / 27 debris
    debris = [frame(4, 4, -2, -4, (255, 220, 0), 4), frame(4, 4, -2, -4, (255, 255, 150), 4)]
    put("21", anim_file(28, {0: [frame(8, 8, -4, -8, (255, 255, 255), 2), frame(6, 6, -3, -7, (255, 200, 0), 2)],
                             17: debris, 27: debris}))
    put("22", anim_file(28, person((40, 80, 220), (90, 140, 255))))
    put("23", anim_file(28, person((40, 160, 70), (100, 220, 120))))
    put("24", anim_file(8, person((210, 180, 60), (255, 230, 120), False)))
    put("25", anim_file(16, enemy()))
    # 27 items: 0 stone icon, 4 sword icon / held, 8 sword on the floor, 12 swing
    items = {}
    swing = [(-2, -30, 4, 12), (6, -12, 12, 4), (-2, 0, 4, 12), (-18, -12, 12, 4)]
    for d in range(4):
        items[d] = [frame(8, 8, -4, -4, (150, 150, 150))]
        items[4 + d] = [frame(4, 10, -2, -5, grey)]
        items[8 + d] = [frame(12, 4, -6, -4, grey, body=(-6, -6, 6, 0))]
        ox, oy, w, h = swing[d]
        items[12 + d] = [frame(w, h, ox, oy, (255, 255, 255), 3), frame(w, h, ox, oy, grey, 3, 0x20)]
        items[16 + d] = [frame(6, 6, -3, -6, (230, 190, 40), body=(-4, -6, 4, 0))]
        items[20 + d] = [frame(8, 4, -4, -4, (230, 190, 40), body=(-4, -6, 4, 0))]
        items[24 + d] = [frame(10, 5, -5, -5, (255, 230, 60), body=(-5, -6, 5, 0))]
        items[28 + d] = [frame(8, 7, -4, -7, (230, 30, 60), body=(-4, -6, 4, 0))]      # heart
    put("27", anim_file(32, items))
    # 28 barrier: 32x16, body box covers tile columns 9..10, row 2 when spawned at (159, 47)
    put("28", anim_file(3, {0: [frame(32, 16, -16, -16, (140, 90, 40), body=(-14, -14, 15, -1))],
                            1: [frame(32, 16, -16, -16, (120, 60, 20), body=(-14, -14, 15, -1))],
                            2: [frame(32, 4, -16, -16, (120, 60, 20), body=(-14, -14, 15, -1))]}))
    # 26 party marker (animation 123), 71 title figure (animation 0)
    put("26", anim_file(124, {123: [frame(4, 4, -2, -30, (255, 255, 0), 8), frame(4, 4, -2, -31, (255, 160, 0), 8)]}))
    put("71", anim_file(1, {0: [frame(24, 36, -12, -90, (40, 80, 220), 10), frame(24, 35, -12, -89, (90, 140, 255), 10)]}))  # above the menu


# ---------------------------------------------------------------- images (flat colour PNG)
def png(name, w, h, colour_at):
    raw = b"".join(b"\0" + b"".join(bytes(colour_at(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
        chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def images():
    png("82.png", 8, 4, lambda x, y: (30, 30, 30))
    png("77.png", 32, 14, lambda x, y: (30, 30, 30))
    # 81: 12x12 cells: 0 box cap, 1 box middle, 2 OK, 3 back, 4 menu, 5 skip, 6 cancel, 7 actions
    cells = [(70, 70, 150), (70, 70, 150), (40, 170, 40), (170, 40, 40), (40, 40, 170),
             (170, 170, 40), (170, 40, 170), (40, 170, 170)]
    png("81.png", 96, 12, lambda x, y: cells[x // 12])
    png("80.png", 120, 60, lambda x, y: (40, 80, 220))
    png("g.png", 120, 60, lambda x, y: (220, 120, 40))
    logos = [(200, 40, 40), (230, 200, 40), (40, 90, 200), (200, 120, 30), (40, 160, 70)]
    for lang, c in enumerate("hijkl"):
        png(c + ".png", 160, 40, lambda x, y, lang=lang: logos[lang])


# ---------------------------------------------------------------- music, settings
def midi(name, notes):
    ev = b"\0\xff\x51\x03\x07\xa1\x20\0\xc0\x00"
    for n in notes:
        ev += bytes([0, 0x90, n, 80, 0x60, 0x80, n, 0])
    ev += b"\0\xff\x2f\0"
    put(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev)


# ---------------------------------------------------------------- maps
FLOOR, WALL, GRASS, CHEST, SIGN = 21 << 2, (42 << 2) | 1, 24 << 2, (60 << 2) | 1, (36 << 2) | 1


def room_map(cols, rows, cell, music, start, objects, layers=None):
    out = struct.pack(">h", len(layers) if layers else 1)
    for grid in layers or [cell]:
        out += struct.pack(">hhhh", cols, rows, 16, 16)
        out += bytes(grid(x, y) for y in range(rows) for x in range(cols))
    out += struct.pack(">hhh", music, start, len(objects))
    return out + b"".join(struct.pack(">Hhhhh", *o) for o in objects)


def maps():
    # Title map 287: 15 x 20 tiles (240 x 320): sky over grass.
    put("287", room_map(15, 20, lambda x, y: GRASS if y >= 14 else 27 << 2, -1, -1, []))
    # Room 212 (index 0), 20 x 24 tiles: walls around, a corridor north at columns 9..10.
    def hall(x, y):
        if x in (9, 10) and y <= 2:
            return FLOOR
        return WALL if x in (0, 19) or y in (23,) or y <= 2 else FLOOR
    put("212", room_map(20, 24, hall, 1, 565 - 441, [
        [0x0000, 0, 0, 319, 383],          # activation rectangle
        [0x50D4, 160, 320, 160, 320],      # entrance "from 212": start / restart, facing up
        [0x54D8, 160, 72, 160, 72],        # entrance "from 216", facing down
        [0x511C, 160, 320, 160, 320],      # entrance "from 284" (back from the item screen)
        [0x40D8, 144, 0, 175, 15],         # door to 216, arrive facing up
        [0x2078, 32, 120, 100, 200],       # hotspot at the old man: FIRE -> 561
        [0x8100, 56, 144, 71, 160],        # old man (unit type 2, unit bit 1)
        [0x8181, 272, 56, 287, 72],        # goblin (unit type 3, unit bit 2)
        [0xC020, 256, 296, 271, 312],      # sword (object type 1, object bit 0)
        [0xC321, 144, 32, 175, 48],        # barrier (object type 25, object bit 1)
        [0xC042, 96, 305, 111, 321],       # key handle (object type 2, object bit 2)
        [0xC063, 40, 305, 55, 321],        # key bit (object type 3, object bit 3)
    ]))
    # Room 216 (index 4): the treasure room, open at the bottom (columns 9..10).
    def vault(x, y):
        if x in (9, 10) and (y >= 21 or y == 8) or x == 19 and y in (19, 20):
            return FLOOR
        if x in (9, 10) and y in (3, 4):
            return CHEST
        if x == 1 and y in (10, 11):
            return SIGN
        return WALL if x in (0, 19) or y in (0, 23, 8) or y >= 21 else FLOOR
    put("216", room_map(20, 24, vault, 1, -1, [
        [0x0000, 0, 0, 319, 383],
        [0x50D4, 160, 320, 160, 320],      # entrance "from 212", facing up
        [0x511C, 160, 320, 160, 320],      # entrance "from 284" (back from the item screen)
        [0x44D4, 144, 368, 175, 383],      # door back to 212, arrive facing down
        [0x56D9, 288, 320, 288, 320],      # entrance "from 217", facing left
        [0x42D9, 304, 304, 319, 335],      # door east to the lair 217, arrive facing right
        [0x2055, 128, 64, 191, 112],       # hotspot at the chest: FIRE -> 526 (the end)
        [0x207D, 16, 144, 63, 208],        # hotspot at the sign: FIRE -> 566
        [0xC340, 144, 128, 175, 144],      # door (object type 26, object bit 0), row 8
        [0x8200, 32, 44, 47, 60],          # goal (unit type 4, trait 0x10, invisible): 526 -> ending
    ]))
    # Room 217 (index 5): the lair, 15 x 20 tiles, door west (rows 9..10) back to 216; the heart
    # lies in a walled nook (top right) until the boss falls (Actor: type 24 fetches type 23).
    def lair(x, y):
        if x == 0 and y in (9, 10):
            return FLOOR
        if x == 10 and y <= 4 or y == 4 and x >= 10:
            return WALL
        return WALL if x in (0, 14) or y in (0, 19) else FLOOR
    put("217", room_map(15, 20, lair, 1, -1, [
        [0x0000, 0, 0, 239, 319],
        [0x52D8, 32, 168, 32, 168],        # entrance "from 216", facing right
        [0x511C, 32, 168, 32, 168],        # entrance "from 284" (back from the item screen)
        [0x46D8, 0, 144, 15, 175],         # door back to 216, arrive facing left
        [0x8C00, 176, 200, 191, 216],      # boss (unit type 24, trait 0x80000, unit bit 4)
        [0xC2E0, 192, 32, 207, 47],        # heart (object type 23, object bit 0), in the nook
    ]))


def main():
    os.makedirs(OUT, exist_ok=True)
    screens()
    tables()
    archive()
    texts()
    animations()
    images()
    midi("m0", [60, 64, 67, 64, 60, 67, 72, 67])
    midi("m1", [57, 60, 64, 60, 55, 59, 62, 59])
    put("gmg", "t\r\nhttp://www.example.com/games")
    maps()


if __name__ == "__main__":
    main()
